/*
 * A ClientListener whose callbacks all do nothing, so a subclass overrides only the ones it needs.
 */
package com.tallemex.hal.bluetooth.client;

import com.tallemex.hal.bluetooth.common.ConnectorState;

public class ClientAdapter implements ClientListener {

    @Override
    public void onClientState(Client client, ClientState state) {
    }

    @Override
    public void onConnectorState(Client client, ConnectorState state) {
    }

    @Override
    public void onInput(Client client, byte[] data) {
    }
}
