/*
 * Wraps the default Bluetooth adapter to start and cancel device discovery, and forwards discovery
 * broadcasts to a caller-supplied Callback through one private receiver. The constructor fails at
 * once if there is no adapter or it cannot be enabled. No callback fires until register() (or
 * onResume) has run, and unregister() (or onPause) detaches the receiver again. A discovery
 * requested while the adapter is off is remembered in discoverPending and retried when a
 * state-change broadcast reports STATE_ON. On API 15 and later, service UUIDs are also reported,
 * both from each found device and from UUID broadcasts.
 */
package com.tallemex.hal.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryHelper
{
  private static final Logger log = LoggerFactory.getLogger(DiscoveryHelper.class.getSimpleName());
  /**
   * Gates the BluetoothDevice.ACTION_UUID, getUuids and EXTRA_UUID paths, which need API level 15.
   */
  private static final boolean useApi15 = (Build.VERSION.SDK_INT >= 15);

  private final BluetoothAdapter adapter;
  private final Context context;
  private final Callback callback;
  private final BroadcastReceiver receiver;
  /**
   * Set when startDiscovery() runs while the adapter is disabled; cleared by cancelDiscovery() or
   * once a deferred start succeeds.
   */
  private boolean discoverPending;

  public DiscoveryHelper(Context context, Callback callback) throws IOException
  {
    if (context == null || callback == null)
      throw new NullPointerException();

    this.context = context;
    this.callback = callback;

    this.adapter = BluetoothAdapter.getDefaultAdapter();
    if (this.adapter == null)
      throw new IOException("Bluetooth adapter not available");
    // enable() only begins turning the adapter on, so it may still be off after construction;
    // startDiscovery() handles that case by deferring.
    if (!this.adapter.isEnabled() && !this.adapter.enable())
      throw new IOException("Could not enable Bluetooth adapter");

    this.receiver = new Receiver();
  }

  public boolean startDiscovery()
  {
    log.debug("starting discovery");
    if (this.adapter.isEnabled())
    {
      return this.adapter.startDiscovery();
    }
    else
    {
      this.discoverPending = true;
      return false;
    }
  }

  public boolean cancelDiscovery()
  {
    log.debug("canceling discovery");
    // Clearing the flag first stops a later STATE_ON broadcast from restarting a cancelled
    // discovery.
    this.discoverPending = false;
    return this.adapter.cancelDiscovery();
  }

  public boolean isDiscovering()
  {
    return this.adapter.isDiscovering();
  }

  public void onPause()
  {
    this.unregister();
  }

  public void onResume()
  {
    this.register();
  }

  @SuppressLint("InlinedApi")
  public void register()
  {
    // One receiver is registered under five separate filters, so the single unregisterReceiver
    // call in unregister() removes all of them.
    this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    if (useApi15)
      this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
    log.debug("receiver registered");
  }

  public void unregister()
  {
    try
    {
      this.context.unregisterReceiver(this.receiver);
      log.debug("receiver unregistered");
    }
    catch (IllegalArgumentException e)
    {
      log.debug("receiver was not registered");
    }
  }

  public interface Callback
  {
    void discoveryStarted();
    void discoveryFinished();
    void deviceDiscovered(BluetoothDevice device);
    void serviceDiscovered(BluetoothDevice device, UUID service);
  }

  private class Receiver extends BroadcastReceiver
  {
    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
      {
        // The default 0 never equals STATE_ON, so a broadcast without the extra is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
        if (state == BluetoothAdapter.STATE_ON && discoverPending)
        {
          /* if start discovery was called prior to adapter being enabled, execute it now */
          if (startDiscovery())
              discoverPending = false;
        }
      }
      else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
      {
        callback.discoveryStarted();
      }
      else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
      {
        callback.discoveryFinished();
      }
      else if (BluetoothDevice.ACTION_FOUND.equals(action))
      {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        callback.deviceDiscovered(device);
        if (useApi15)
        {
          // These are the device's cached UUIDs and may be null, hence the check.
          ParcelUuid[] uuids = device.getUuids();
          if (uuids != null && uuids.length > 0)
            for (ParcelUuid uuid : uuids)
              callback.serviceDiscovered(device, uuid.getUuid());
        }
      }
      else if (useApi15 && BluetoothDevice.ACTION_UUID.equals(action))
      {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        /* the extra holds an array of ParcelUuid */
        Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
        // The array is null when the broadcast carries no UUIDs; each element is cast to
        // ParcelUuid before it is passed on.
        if (uuids != null)
          for (Parcelable uuid : uuids)
            callback.serviceDiscovered(device, ((ParcelUuid) uuid).getUuid());
      }
    }
  }
}
