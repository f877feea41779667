/*
 * Carries the client Message behind a vehicle reset request, with the Vehicle as event source; it
 * is the argument type of VehicleStatusListener.resetRequested.
 */
package com.tallemex.tranair;

import com.tallemex.tranair.client.Message;

import java.util.EventObject;

public class VehicleResetEvent extends EventObject {

    private static final long serialVersionUID = -6267619799174142066L;

    private final Message message;

    public VehicleResetEvent(final Vehicle source, final Message message) {
        super(source);
        this.message = message;
    }


    public Message getMessage() {
        return message;
    }
}
