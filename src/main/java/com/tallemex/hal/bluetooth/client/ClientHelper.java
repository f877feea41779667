/*
 * Runs on the client's own thread. It prepares a Looper and builds a Handler that turns
 * CONNECTOR_STATE and DATA messages from the service into calls on the Client. It gives the Client
 * a Messenger for that Handler, then binds the service with an Intent naming the address and UUID.
 * When the bind succeeds, the ServiceConnection gives the Client the service's Messenger. The loop
 * runs until a DESTROYED connector state quits it or an error ends it; the binding is then
 * released and the Client destroyed.
 */
package com.tallemex.hal.bluetooth.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.bluetooth.common.ServiceBinding;
import com.tallemex.hal.bluetooth.common.What;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a local messenger and binds to the connector service
 */
@SuppressLint("HandlerLeak")
class ClientHelper implements Runnable {

    private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    private final Client client;
    private final Class<? extends Service> service;
    private Context context;
    private ServiceConnection svcCon;
    /**
     * Volatile because it is written by the bind call and the connection callback, and read by
     * unbind, which Client.destroy can call from another thread.
     */
    private volatile boolean bound;

    /**
     * package-private
     */
    ClientHelper(Client client, Context context, Class<? extends Service> service) {
        this.client = client;
        this.context = context;
        this.service = service;
        svcCon = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                log.debug("connector service bound");
                client.setRemoteMessenger(new Messenger(binder));
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                log.debug("connector service disconnected");
            }
        };
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            //
            // assemble a new messenger that handles data from the connector service
            //
            Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        case What.CONNECTOR_STATE:
                            // arg1 holds the ordinal that the connector put there, so both sides
                            // must share the ConnectorState order; for example, 3 maps to
                            // CONNECTED.
                            ConnectorState state = ConnectorState.values()[msg.arg1];
                            client.setConnectorState(state);
                            if (state == ConnectorState.DESTROYED) {
                                // Quitting ends Looper.loop, which sends the thread into its
                                // finally block.
                                Looper.myLooper().quit();
                            }
                            break;

                        case What.DATA:
                            Bundle bundle = (Bundle) msg.obj;
                            byte[] data = bundle.getByteArray("DATA");
                            client.dispatchInput(Arrays.copyOf(data, data.length));
                            break;

                        default:
                            log.warn("received message with what = {}", msg.what);
                    }
                }
            };
            // Set before binding, so the Client already has a replyTo messenger when the binder
            // arrives and it asks for the connector state.
            client.setLocalMessenger(new Messenger(handler));
            //
            // attempt to bind to the service
            //
            log.debug("Attempting to bind service...");
            Intent intent = new Intent(context, service);
            intent.putExtra(ServiceBinding.EXTRA_ADDRESS, client.getAddress());
            log.debug("ServiceBinding.EXTRA_ADDRESS = {}", client.getAddress());
            intent.putExtra(ServiceBinding.EXTRA_UUID, client.getUuid().toString());
            log.debug("ServiceBinding.EXTRA_UUID = {}", client.getUuid().toString());
            // Bindings are told apart by Intent.filterEquals, which ignores extras: the data makes
            // each address and uuid a binding (and a connector) of its own.
            intent.setData(Uri.fromParts("bluetooth", client.getAddress() + "/" + client.getUuid(), null));
            // Only reports whether a bind was started; the binder itself comes later through
            // svcCon.
            bound = context.bindService(intent, svcCon, Context.BIND_AUTO_CREATE);
            //
            // main loop
            //
            Looper.loop(); // returns when quit() is called
        } catch (Throwable t) {
            log.error("unhandled error", t);
        } finally {
            // Unbinding comes before context is cleared, because unbind uses the context. The
            // later Client.destroy calls unbind again, finds bound false and skips it.
            unbind();
            context = null;
            client.destroy();
            log.debug("exiting");
        }
    }

    void unbind() {
        // Unbinding only what is bound keeps repeated calls harmless.
        if (bound) {
            context.unbindService(svcCon);
            bound = false;
        }
    }
}
