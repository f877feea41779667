/*
 * Callbacks that a Client makes for its own state, for the remote connector's state and for each
 * block of received data.
 */
package com.tallemex.hal.bluetooth.client;

import com.tallemex.hal.bluetooth.common.ConnectorState;

public interface ClientListener {

    void onClientState(Client client, ClientState state);

    void onConnectorState(Client client, ConnectorState state);

    void onInput(Client client, byte[] data);
}
