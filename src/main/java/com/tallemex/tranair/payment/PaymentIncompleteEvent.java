/*
 * Immutable event whose source is a Vehicle, carrying a job and a reason string that listeners
 * read back through getters. EventObject makes it serializable, with a fixed serialVersionUID.
 */
package com.tallemex.tranair.payment;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.Vehicle;

import java.util.EventObject;

public class PaymentIncompleteEvent extends EventObject {
    private static final long serialVersionUID = 1712760138587918926L;
    private final Job job;
    private final String reason;

    public PaymentIncompleteEvent(Vehicle source, Job job, String reason) {
        super(source);
        this.job = job;
        this.reason = reason;
    }

    public Job getJob() {
        return job;
    }

    public String getReason() {
        return reason;
    }
}
