package com.tallemex.hal.bluetooth.client;

/**
 * Moves NEW, STARTING, READY; DESTROYED is terminal and reachable from any state.
 */
public enum ClientState {

    /**
     * Client has been constructed but not started.
     */
    NEW,

    /**
     * Client has been started, but is not yet ready for use.
     */
    STARTING,

    /**
     * Client is bound to the connector service and ready for use.
     */
    READY,

    /**
     * Client is no longer usable.
     */
    DESTROYED
}
