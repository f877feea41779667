/*
 * Gives an app a handle to one Bluetooth connector, chosen by address and UUID and reached through
 * a bound Android service over Messengers. start() launches a ClientHelper thread that binds the
 * service. When the binder arrives the client becomes READY and asks for the connector state.
 * State and data replies arrive through the helper's messenger as calls to setConnectorState and
 * dispatchInput, which pass them to the listeners. send and resume post messages to the service,
 * while destroy unregisters, unbinds and interrupts the helper thread. One lock guards the client
 * state and both messengers.
 */
package com.tallemex.hal.bluetooth.client;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.bluetooth.common.What;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client implementation.
 * <p>
 * All thread-safe.
 */
public class Client {

    private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    private final Object lock = new Object();
    private final String address;
    private final UUID uuid;
    /**
     * Copy-on-write, so listeners can be iterated outside the lock in setConnectorState and
     * dispatchInput, and removed without taking the lock.
     */
    private final Set<ClientListener> listeners = new CopyOnWriteArraySet<ClientListener>();
    private final Thread helperThread;
    private final ClientHelper helper;
    private ConnectorState remoteState;
    private Messenger localMessenger;
    private Messenger remoteMessenger;
    private ClientState state = ClientState.NEW;

    public Client(String address, UUID uuid, Context context, Class<? extends Service> service) {
        if (uuid == null || context == null) {
            throw new NullPointerException();
        }
        // checkBluetoothAddress accepts only upper-case hex, so the input is normalised first: "
        // 00:11:22:aa:bb:cc " becomes "00:11:22:AA:BB:CC". A null address fails here with
        // NullPointerException.
        address = address.trim().toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IllegalArgumentException("invalid address: \"" + address + "\"");
        }
        this.address = address;
        this.uuid = uuid;
        this.helper = new ClientHelper(this, context, service);
        this.helperThread = new Thread(helper);
    }

    public String getAddress() {
        return address;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void start() {
        synchronized (lock) {
            // Only a NEW client starts its thread; a second call, or a call after destroy, does
            // nothing, since a Thread can be started only once.
            if (state == ClientState.NEW) {
                helperThread.start();
                setState(ClientState.STARTING);
            }
        }
    }

    public ClientState getState() {
        synchronized (lock) {
            return state;
        }
    }

    public ConnectorState getRemoteState() {
        synchronized (lock) {
            return remoteState;
        }
    }

    public void send(byte[] data) throws IOException {
        synchronized (lock) {
            // Outside READY the data is dropped with only a warning, not an exception. The array
            // is copied so that later changes by the caller don't reach the queued message.
            if (state == ClientState.READY) {
                Message msg = Message.obtain();
                msg.what = What.DATA;
                Bundle bundle = new Bundle();
                bundle.putByteArray("DATA", Arrays.copyOf(data, data.length));
                msg.obj = bundle;
                msg.replyTo = localMessenger;
                try {
                    remoteMessenger.send(msg);
                } catch (RemoteException e) {
                    // A failed IPC leaves the binding useless, so the client is destroyed before
                    // the error is reported.
                    destroy();
                    throw new IOException("IPC error", e);
                }
            } else {
                log.warn("client not ready");
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            // Works in any state once the service messenger has arrived; there is no READY check
            // here.
            if (remoteMessenger != null) {
                Message msg = Message.obtain();
                msg.what = What.RESUME;
                msg.replyTo = localMessenger;
                try {
                    remoteMessenger.send(msg);
                } catch (RemoteException e) {
                    destroy();
                }
            }
        }
    }

    public void destroy() {
        synchronized (lock) {
            if (state != ClientState.DESTROYED) {
                // The state is set before the listeners are cleared, so listeners still receive
                // the DESTROYED callback.
                setState(ClientState.DESTROYED);
                listeners.clear();
                if (remoteMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = What.UNREGISTER;
                    msg.replyTo = localMessenger;
                    try {
                        remoteMessenger.send(msg);
                    } catch (RemoteException e) {
                        // swallow
                    }
                    remoteMessenger = null;
                }
                localMessenger = null;
                helper.unbind();
                helperThread.interrupt();
            }
        }
    }

    private void setState(ClientState state) {
        synchronized (lock) {
            // Repeated states are not announced, and DESTROYED is final. Listeners are called
            // while the lock is held.
            if (this.state == state || this.state == ClientState.DESTROYED) {
                return;
            }
            this.state = state;
            for (ClientListener listener : listeners) {
                listener.onClientState(this, state);
            }
            log.debug("state changed to {}", state.name());
        }
    }

    public void addListener(ClientListener listener) {
        synchronized (lock) {
            if (state != ClientState.DESTROYED) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * package-private
     */
    void setConnectorState(ConnectorState state) {
        synchronized (lock) {
            if (remoteState == state)
                return;

            remoteState = state;
            log.debug("remote state changed to {}", state.name());
        }
        // Listeners are told outside the lock: one that sends through another client (a driver at
        // another address, whose client tells its listeners at the same time) would deadlock.
        for (ClientListener listener : listeners) {
            listener.onConnectorState(this, state);
        }
        // A destroyed connector sends nothing more, so the client destroys itself after its
        // listeners have seen DESTROYED.
        if (state == ConnectorState.DESTROYED) {
            destroy();
        }
    }

    /**
     * package-private
     */
    void dispatchInput(byte[] data) {
        log.debug("dispatching input to {} client listeners", listeners.size());
        for (ClientListener listener : listeners) {
            // each listener gets their own defensive copy
            listener.onInput(this, Arrays.copyOf(data, data.length));
        }
    }

    /**
     * package-private
     */
    void setLocalMessenger(Messenger messenger) {
        synchronized (lock) {
            localMessenger = messenger;
        }
    }

    /**
     * package-private
     */
    void setRemoteMessenger(Messenger messenger) {
        synchronized (lock) {
            remoteMessenger = messenger;
            // READY is set before the state request goes out, so send() works at once. The reply
            // comes to localMessenger, which ClientHelper sets before it binds.
            setState(ClientState.READY);
            Message msg = Message.obtain();
            msg.what = What.CONNECTOR_STATE;
            msg.replyTo = localMessenger;
            try {
                remoteMessenger.send(msg);
            } catch (RemoteException e) {
                destroy();
            }
        }
    }
}
