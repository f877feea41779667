/*
 * Body of a connector's read thread, which keeps the link up and forwards what arrives. Each pass
 * stops on interruption or destruction, blocks in connect() until connected, reads once into a
 * 1024-byte buffer, and sends the bytes to all clients as a DATA message. However the loop ends,
 * the connector is destroyed.
 */
package com.tallemex.hal.bluetooth.service;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.bluetooth.common.What;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadHelper implements Runnable {

    private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    private final Connector connector;
    private final byte[] buffer = new byte[1024];

    public ReadHelper(Connector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        log.debug("running");
        try {
            for (/* ever */ ; ; ) {
                // check for interruption
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                // check for destruction
                if (connector.getState() == ConnectorState.DESTROYED) {
                    break;
                }
                // try to block until connection is established
                try {
                    // Returns at once while connected; otherwise it blocks through retries and
                    // pauses until a link is up.
                    connector.connect();
                } catch (InterruptedException e) {
                	Log.d("DESTROY", "read helper interrupted");
                    break;
                } catch (InterruptedIOException e) {
                	Log.d("DESTROY", "read helper interrupted");
                    break;
                }
                // try to read some data
                int byteCount;
                try {
                    byteCount = connector.read(buffer);
                } catch (InterruptedIOException e) {
                	Log.d("DESTROY", "read helper interrupted");
                    break;
                } catch (IOException e) {
                    // A read error or a lost connection leads back to connect() on the next pass.
                    continue;
                }
                if (byteCount != -1) {
                    // dispatch
                    Message msg = Message.obtain();
                    msg.what = What.DATA;
                    Bundle bundle = new Bundle();
                    // Only the bytes actually read are copied, because the buffer is reused; a
                    // 37-byte read sends a 37-byte array.
                    bundle.putByteArray("DATA", Arrays.copyOf(buffer, byteCount));
                    msg.obj = bundle;
                    connector.dispatch(msg);
                }
            } /* ever */
        } catch (Throwable t) {
            log.error("unhandled error", t);
        } finally {
            connector.destroy();
            log.debug("exiting");
        }
    }

}
