/*
 * Carries the client Message behind a zone update, with the Vehicle as event source; it is the
 * argument type of VehicleStatusListener.zonesUpdated.
 */
package com.tallemex.tranair;

import com.tallemex.tranair.client.Message;

import java.util.EventObject;

public class ZoneUpdateEvent extends EventObject {

    private static final long serialVersionUID = -1842249945090170584L;

    private final Message message;

    public ZoneUpdateEvent(final Vehicle source, final Message message) {
        super(source);
        this.message = message;
    }


    public Message getMessage() {
        return message;
    }
}
