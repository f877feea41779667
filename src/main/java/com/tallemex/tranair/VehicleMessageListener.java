package com.tallemex.tranair;

/**
 * Listens for messages received by a {@link Vehicle}.
 */
public interface VehicleMessageListener {

    /**
     * Fired when a {@link VehicleMessage} is received by a {@link Vehicle}.
     */
    void messageReceived(VehicleMessageEvent event);
}
