/*
 * Immutable event whose source is a Vehicle, holding a job and a reason string for listeners to
 * read. It is serializable through EventObject, with a fixed serialVersionUID.
 */
package com.tallemex.tranair.payment;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.Vehicle;

import java.util.EventObject;

public class PaymentPendingEvent extends EventObject {
    private static final long serialVersionUID = -4331536960117997205L;
    private final Job job;
    private final String reason;

    public PaymentPendingEvent(Vehicle source, Job job, String reason) {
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
