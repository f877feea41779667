/*
 * Stand-in for the MagTek SCRA SDK (com.magtek.mobile.android.scra), a vendor device SDK that is
 * not served: only the members com.elvero.ElveRoReader uses.
 */
package com.magtek.mobile.android.scra;

/**
 * Thrown when the reader cannot take a configuration.
 */
public class MTSCRAException extends Exception {

    public MTSCRAException(String message) {
        super(message);
    }
}
