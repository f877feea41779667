/*
 * Base class for Bluetooth device drivers that speak a framed protocol. The constructor asks the
 * subclass for its FrameProtocol and FrameListener and registers the listener on the protocol, so
 * incoming frames flow from the protocol to the listener. Attach, detach and the client accessors
 * just delegate to the protocol. Bridge mode is off by default, and a request to enable it is
 * refused through its callback.
 */
package com.tallemex.hal.drivers;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.protocols.AbstractFrame;
import com.tallemex.hal.protocols.FrameListener;
import com.tallemex.hal.protocols.FrameProtocol;
import com.tallemex.hal.protocols.SendCallback;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BluetoothDriver<T extends AbstractFrame> {
  /**
   * Well-known Bluetooth Serial Port Profile UUID, returned by getServiceUuid unless a subclass
   * overrides it.
   */
  public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private final Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
  protected final FrameProtocol<T> protocol;
  protected final FrameListener<T> frameListener;

  /**
   * Both factory methods are called here, before any subclass field initializers run, so overrides
   * must not rely on subclass instance state.
   */
  public BluetoothDriver() {
    this.protocol = newProtocol();
    this.frameListener = newFrameListener();
    this.protocol.addFrameListener(frameListener);
  }

  public UUID getServiceUuid() {
    return SPP_UUID;
  }

  public void attach(Client client) {
    protocol.attach(client);
  }

  public void detach() {
    protocol.detach();
  }

  public boolean isAttached() {
    return protocol.isAttached();
  }

  public Client getClient() {
    return protocol.getClient();
  }

  public boolean isBridgeModeSupported() {
    return false;
  }

  public void setBridgeMode(boolean enabled, SendCallback callback) {
    log.warn("bridge mode is not supported on the {}", this.getClass().getSimpleName());
    callback.onResponse(false);
  }

  protected abstract FrameListener<T> newFrameListener();
  protected abstract FrameProtocol<T> newProtocol();
}
