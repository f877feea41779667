/*
 * Keys of the Intent extras that the client fills and the service reads to choose a device and
 * UUID.
 */
package com.tallemex.hal.bluetooth.common;

public class ServiceBinding {

    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    public static final String EXTRA_UUID = "EXTRA_UUID";

    private ServiceBinding() {
        // not instantiable
    }
}
