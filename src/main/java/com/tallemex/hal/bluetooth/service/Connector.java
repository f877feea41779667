/*
 * Owns one RFCOMM link to a device and service UUID and shares it with every registered client
 * Messenger. A read thread running ReadHelper loops over connect, which retries in bursts and can
 * pause until resume, and read, whose data it passes to dispatch. A second thread is started
 * alongside it, and getBinder hands out the messenger set through setMessenger. Each state change
 * goes to all clients as a CONNECTOR_STATE message. One lock guards the state, socket and streams;
 * reads and writes use copies of the stream references taken under the lock, so blocking I/O never
 * holds the lock.
 */
package com.tallemex.hal.bluetooth.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.bluetooth.common.What;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector {

    /**
     * A burst is 100 attempts, with a 100 ms sleep after each failure, so a run of quick failures
     * lasts at least about 10 s before the connector pauses.
     */
    private static final int CONNECT_ATTEMPTS = 100;
    private static final int CONNECT_RETRY_DELAY = 100;

    private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    private final BluetoothDevice device;
    private final UUID uuid;
    private final Set<Messenger> clients = new CopyOnWriteArraySet<Messenger>();
    private final Object lock = new Object();
    private final ReadHelper readHelper;
    private final WriteHelper writeHelper;
    private final Thread readThread;
    private final Thread writeThread;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Volatile because getBinder spins on it without the lock.
     */
    private volatile Messenger messenger;
    private ConnectorState state = ConnectorState.DISCONNECTED;

    /**
     * Package-private.
     */
    Connector(BluetoothDevice device, UUID uuid) {
        if (device == null || uuid == null) {
            throw new NullPointerException();
        }
        this.device = device;
        this.uuid = uuid;
        this.readHelper = new ReadHelper(this);
        this.readThread = new Thread(readHelper);
        this.writeHelper = new WriteHelper(this);
        this.writeThread = new Thread(writeHelper);
    }

    void start() {
        readThread.start();
        writeThread.start();
    }

    void destroy() {
        synchronized (lock) {
            if (state != ConnectorState.DESTROYED) {
            	Log.d("DESTROY", "destroying connector");
                // DESTROYED is set while the clients are still registered, so they all receive the
                // final state message before the set is cleared.
                setState(ConnectorState.DESTROYED);
                clients.clear();
                messenger = null;
                readThread.interrupt();
                // The interrupts end connect's sleep, wait and retry loop.
                writeThread.interrupt();
                // close() releases the socket; its DISCONNECTED change is ignored because
                // DESTROYED is final.
                close();
            }
        }
    }

    ConnectorState getState() {
        synchronized (lock) {
            return state;
        }
    }

    private void setState(ConnectorState newState) {
        synchronized (lock) {
            // Same-state changes and any change after DESTROYED are dropped, so clients never see
            // a state after DESTROYED.
            if (state == newState || state == ConnectorState.DESTROYED) {
                return;
            }
            state = newState;
            Message msg = Message.obtain();
            msg.what = What.CONNECTOR_STATE;
            // Clients rebuild the state from this ordinal; for example, CONNECTING_PAUSED is sent
            // as 2.
            msg.arg1 = newState.ordinal();
            dispatch(msg);
            log.debug("state changed to {}", newState.name());
        }
    }

    IBinder getBinder() {
        // Spins until setMessenger has run, so onBind blocks until then.
        while (messenger == null) {
            Thread.yield();
        }
        return messenger.getBinder();
    }

    /**
     * Package-private.
     */
    void setMessenger(Messenger messenger) {
        // Only the first messenger is kept; later ones are logged and ignored.
        if (this.messenger == null) {
            this.messenger = messenger;
        } else {
            log.warn("tried to set messenger more than once");
        }
    }

    /**
     * Package-private.
     */
    void addClient(Messenger client) {
        synchronized (lock) {
            // A client added after destroy is ignored, since it would never receive anything.
            if (state != ConnectorState.DESTROYED) {
                clients.add(client);
            }
        }
    }

    /**
     * Package-private.
     */
    void removeClient(Messenger client) {
        clients.remove(client);
    }

    /**
     * Package-private.
     */
    void write(byte[] data) throws IOException {
    	OutputStream outClone;
    	synchronized (lock) {
            // Writes go only to a live connection; the stream reference is taken under the lock
            // and written outside it.
            if (state != ConnectorState.CONNECTED) {
                throw new IOException("not connected");
            }
            outClone = out;
    	}
        try {
            outClone.write(data);
        } catch (IOException e) {
        	synchronized (lock) {
	            // The connection is closed only if the failed stream is still the current one, so
	            // a link that a reconnect has already replaced is left open.
	            if (outClone == out) {
	            	close();
	            }
        	}
            throw e;
        }
    }

    /**
     * Package-private.
     */
    void resume() {
        synchronized (lock) {
            // Wakes connect() from its wait in CONNECTING_PAUSED; if no thread is waiting, the
            // notify has no effect.
            lock.notify();
        }
    }

    /**
     * Package-private.
     */
    void connect() throws InterruptedException, InterruptedIOException {
    	// Discovery is stopped first, because an ongoing scan slows connection attempts.
    	BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        synchronized (lock) {
            // When already connected the call returns at once, which is how the read loop passes
            // through on every pass; a call made during CONNECTING or CONNECTING_PAUSED gets
            // IllegalStateException.
            if (state == ConnectorState.CONNECTED) {
                return;
            }
            if (state != ConnectorState.DISCONNECTED) {
                throw new IllegalStateException("called connect() in state " + state.name());
            }
            setState(ConnectorState.CONNECTING);
        }
        //
        // continuous attempts
        //
        while (!Thread.currentThread().isInterrupted()) {
            //
            // attempt a connection N times
            //
            for (int i = 0 ; i < CONNECT_ATTEMPTS ; i++) {
            	
            	BluetoothSocket tempSocket = null;
                InputStream tempIn = null;
                OutputStream tempOut = null;
            	
                // check for interruption
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
             
                log.debug("connect attempt {}/{}", i + 1, CONNECT_ATTEMPTS);
               
	                try {
	                    log.debug("device: {} uuid: {}", device.getAddress(), uuid.toString())	;
	                	tempSocket = device.createRfcommSocketToServiceRecord(uuid);
	                    tempSocket.connect();
	                    tempIn  = tempSocket.getInputStream();
	                    tempOut = tempSocket.getOutputStream();
	                } catch (InterruptedIOException e) {
	                    // Interruptions are passed up rather than retried, so destroy can stop the
	                    // loop.
	                    throw e;
	                } catch (IOException e) {
	                    log.warn("stack trace", e);
	                    // Whatever the failed attempt managed to open is closed before the next
	                    // attempt.
	                    for (Closeable cl : new Closeable[]{tempIn, tempOut, tempSocket}) {
	                        if (cl != null) {
	                            try {
	                                cl.close();
	                            } catch (IOException ioe) {
	                                // swallow
	                            }
	                        }
	                    }
	                    // sleep before next attempt
	                    Thread.sleep(CONNECT_RETRY_DELAY);
	                    continue;
	                }
                
                //
                // store streams and wake up the write thread
                //
                synchronized (lock) {
                    socket = tempSocket;
                    in = tempIn;
                    out = tempOut;
                    // destroy may have run during the blocking connect; in that case the new
                    // socket is closed at once and the connector stays DESTROYED.
                    if (state == ConnectorState.DESTROYED) {
                        close();
                        return;
                    }
                    setState(ConnectorState.CONNECTED);
                }
                Message msg = Message.obtain();
                msg.what = WriteHelper.WHAT_WAKEUP;
                // Until the write thread has published its messenger no client holds the binder,
                // so nothing is queued to wake up for.
                Messenger writer = messenger;
                try {
                    if (writer != null) writer.send(msg);
                } catch (RemoteException e) {
                    log.error("error sending wakeup to write thread", e);
                    destroy();
                }
                return;
            }
            //
            // all attempts failed, pause until resumed
            //
            synchronized (lock) {
                // After a failed burst the thread waits for resume() or an interrupt. A wake-up
                // returns to CONNECTING and starts another burst of 100; after destroy the state
                // change is ignored and the next interruption check ends the loop.
                setState(ConnectorState.CONNECTING_PAUSED);
                lock.wait();
                setState(ConnectorState.CONNECTING);
            }
        }
    }

    /**
     * Package-private.
     */
    int read(byte[] buffer) throws IOException {
    	InputStream inClone;
    	synchronized (lock) {
            if (state != ConnectorState.CONNECTED) {
                throw new IOException("not connected");
            }
            inClone = in;
    	}
        try {
        	int byteCount = inClone.read(buffer);
            // End of stream closes the connection and sets DISCONNECTED. The -1 is still returned,
            // so the caller skips dispatching and its next connect() reconnects.
            if (byteCount == -1) {
                close();
            }
            return byteCount;
        } catch (IOException e) {
        	synchronized (lock) {
	            // As in write, a failure on a stream that has already been replaced closes
	            // nothing.
	            if (inClone == in) {
	            	close();
	            }
        	}
            throw e;
        }
    }

    /**
     * Package-private.
     */
    void dispatch(Message msg) {
        // A copy of the Message goes to every client; clients whose send fails are removed, which the
        // copy-on-write set allows during iteration.
        log.debug("dispatching to {} clients", clients.size());
        for (Messenger client : clients) {
            try {
                client.send(Message.obtain(msg));
            } catch (RemoteException e) {
                clients.remove(client);
            }
        }
    }

    private void close() {
        synchronized (lock) {
            // close quietly
            for (Closeable cl : new Closeable[]{in, out, socket}) {
                if (cl != null) {
                    try {
                        cl.close();
                    } catch (IOException e) {
                        // swallow
                    }
                }
            }
            socket = null;
            in = null;
            out = null;
            // DISCONNECTED lets connect() start again; after destroy this change has no effect.
            setState(ConnectorState.DISCONNECTED);
        }
    }
}
