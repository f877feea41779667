// Stand-in for org.pcgod.mumbleclient.service.MumbleService of the Mumble Android client (voice
// client, not served by any repository). It carries no audio and opens no connection: it keeps the
// server it was told to connect to, the connection state and the recording (talking) flag, and
// tells its observers when the state changes.
package org.pcgod.mumbleclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.pcgod.mumbleclient.service.model.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MumbleService extends Service {

    public static final String ACTION_CONNECT = "mumbleclient.action.CONNECT";
    public static final String EXTRA_HOST = "mumbleclient.extra.HOST";
    public static final String EXTRA_PORT = "mumbleclient.extra.PORT";
    public static final String EXTRA_USERNAME = "mumbleclient.extra.USERNAME";
    public static final String EXTRA_PASSWORD = "mumbleclient.extra.PASSWORD";

    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTED = 3;

    private static final String TAG = "MumbleService";

    /**
     * What bindService hands to a {@link MumbleServiceConnection}.
     */
    public class LocalBinder extends Binder {
        public MumbleService getService() {
            return MumbleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<IServiceObserver> observers = new CopyOnWriteArrayList<IServiceObserver>();

    private volatile boolean connected;
    private volatile boolean recording;
    private volatile User currentUser;
    private String host;
    private int port = -1;
    private String username;
    private String password;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * On {@link #ACTION_CONNECT} keeps the host, port, user name and password of the intent, goes
     * connected and tells the observers (state 3, then the current user).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            synchronized (this) {
                host = intent.getStringExtra(EXTRA_HOST);
                port = intent.getIntExtra(EXTRA_PORT, -1);
                username = intent.getStringExtra(EXTRA_USERNAME);
                password = intent.getStringExtra(EXTRA_PASSWORD);
            }
            Log.d(TAG, "connect to " + host + ":" + port + " as " + username);
            connected = true;
            currentUser = new User();
            notifyConnectionState(CONNECTION_STATE_CONNECTED);
            for (IServiceObserver observer : observers) {
                try {
                    observer.onCurrentUserUpdated();
                } catch (RemoteException e) {
                    Log.w(TAG, "observer failed", e);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public void registerObserver(IServiceObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(IServiceObserver observer) {
        observers.remove(observer);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Drops the connection (if any), stops recording and tells the observers (state 0).
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        recording = false;
        currentUser = null;
        notifyConnectionState(CONNECTION_STATE_DISCONNECTED);
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The own user while connected, else null.
     */
    public User getCurrentUser() {
        return currentUser;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized String getPassword() {
        return password;
    }

    private void notifyConnectionState(int state) {
        for (IServiceObserver observer : observers) {
            try {
                observer.onConnectionStateChanged(state);
            } catch (RemoteException e) {
                Log.w(TAG, "observer failed", e);
            }
        }
    }
}
