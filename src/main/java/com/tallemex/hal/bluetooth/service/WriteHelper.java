/*
 * Runs a dedicated looper thread that owns every write to a Connector. run() prepares a Looper,
 * hands the Connector a Messenger wrapping WriteHandler, then blocks in Looper.loop() until the
 * looper quits or something throws. Each incoming Message is first handled by its what code
 * (client registration, a state query, resume, or queuing a data payload), and then the handler
 * drains the write queue in FIFO order. The queue is used only inside the handler, so it lives on
 * the looper thread. When the loop ends for any reason, the Connector is destroyed.
 */
package com.tallemex.hal.bluetooth.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tallemex.hal.bluetooth.common.What;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("HandlerLeak")
public class WriteHelper implements Runnable {
  /**
   * A wakeup message needs no replyTo and does nothing by itself; it only triggers another pass of
   * the queue drain below.
   */
  final static int WHAT_WAKEUP = 1008;

  private final Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
  private final Queue<byte[]> writeQueue = new LinkedList<byte[]>();
  private final Connector connector;

  WriteHelper(Connector connector) {
    this.connector = connector;
  }

  @Override
  public void run() {
    log.debug("running");

    try {
      // Looper.prepare must run before the Handler is created, because a Handler built with no
      // looper on its thread throws.
      Looper.prepare();
      Handler handler = new WriteHandler();
      // The Messenger is published only after its Handler exists, so anything that reaches the
      // Connector can already be handled once the loop starts.
      connector.setMessenger(new Messenger(handler));
      Looper.loop(); // Runs indefinitely waiting for messages.
    } catch (Throwable t) {
      log.error("unhandled error", t);
    } finally {
      // Runs whether loop() returned after a quit or threw, so the connector is torn down on both
      // paths.
      connector.destroy();
      log.debug("exiting");
    }
  }

  private class WriteHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Every message except WHAT_WAKEUP must carry replyTo; a message without one is logged and
      // dropped, and the queue is not drained.
      if (msg.replyTo != null || msg.what == WHAT_WAKEUP) {
        switch (msg.what) {
          case WHAT_WAKEUP:
            break;
          case What.REGISTER: // add client
            connector.addClient(msg.replyTo);
            break;
          case What.UNREGISTER: // remove client
            connector.removeClient(msg.replyTo);
            break;
          case What.CONNECTOR_STATE: { // report connection state
            Message ping = Message.obtain();
            ping.what = What.CONNECTOR_STATE;
            ping.arg1 = connector.getState().ordinal();
            try {
              // The reply is sent before the client is registered, so a client whose Messenger is
              // already dead is removed instead of added.
              msg.replyTo.send(ping);
              connector.addClient(msg.replyTo);
            } catch (RemoteException e) {
              connector.removeClient(msg.replyTo);
            }
            break;
          }
          case What.RESUME: // resume
            connector.resume();
            break;
          case What.DATA: // data to write
            if (!(msg.obj instanceof Bundle)) {
              if (msg.obj == null) {
                log.warn("ignored DATA message with null data");
              } else {
                log.warn("ignored DATA message with data type {}", msg.obj.getClass().getName());
              }
              break;
            }

            // The sender is registered before the payload is checked, so it is added even when its
            // byte array turns out to be null or empty.
            connector.addClient(msg.replyTo);
            byte[] bytes = ((Bundle) msg.obj).getByteArray("DATA");
            if (bytes == null) {
              log.warn("ignored DATA message with null data");
            } else if (bytes.length > 0) {
              writeQueue.add(bytes);
              log.debug("received {} bytes", bytes.length);
            } else {
              log.warn("ignored DATA message with zero data length");
            }
            break;
          default:
            log.warn("ignored message with what value {}", msg.what);
        }

        // The head is peeked and removed only after write succeeds. On an IOException the failed
        // chunk stays first and is retried on the next message, for example a WHAT_WAKEUP.
        while (!writeQueue.isEmpty()) {
          byte[] data = writeQueue.peek();
          try {
            connector.write(data);
            writeQueue.remove();
            log.debug("wrote {} bytes", data.length);
          } catch (InterruptedIOException e) {
            // Asks the looper to stop; once loop() returns, run() continues into its finally block
            // and destroys the connector.
            Looper.myLooper().quit();
          } catch (IOException e) {
            log.warn("error writing to socket", e);
            break;
          }
        }
      } else {
        log.warn("ignored message with null replyTo");
        log.warn("what = {}", msg.what);
      }
    }
  }
}
