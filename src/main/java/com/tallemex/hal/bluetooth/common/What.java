/*
 * Message what codes used in Messenger traffic between clients and the connector service, so both
 * sides must agree on these values.
 */
package com.tallemex.hal.bluetooth.common;

/**
 * Defines 'what' values.
 */
public class What {

    public static final int REGISTER = 13009;
    
    public static final int UNREGISTER = 13010;
    
    public static final int CONNECTOR_STATE = 13011;
    
    public static final int RESUME = 13012;
    
    public static final int DATA = 13013;

    private What() {
        // not instantiable
    }
}
