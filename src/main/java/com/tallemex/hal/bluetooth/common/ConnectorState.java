/*
 * States of a connector; the ordinal travels in arg1 of CONNECTOR_STATE messages.
 */
package com.tallemex.hal.bluetooth.common;

public enum ConnectorState {

    DISCONNECTED, CONNECTING, CONNECTING_PAUSED, CONNECTED, DESTROYED
}
