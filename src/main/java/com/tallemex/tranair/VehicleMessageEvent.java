package com.tallemex.tranair;

import java.util.EventObject;

/**
 * Event generated when a {@link VehicleMessage} is received by a {@link Vehicle}.
 */
public class VehicleMessageEvent extends EventObject {

    private static final long serialVersionUID = 5736468844408511819L;

    private final VehicleMessage message;

    /**
     * The source is the receiving Vehicle, and EventObject rejects a null one. The message is
     * stored unchecked.
     */
    public VehicleMessageEvent(final Vehicle source, final VehicleMessage message) {
        super(source);
        this.message = message;
    }


    /**
     * Returns the message which generated this event.
     *
     * @return message
     */
    public VehicleMessage getMessage() {
        return message;
    }
}
