/*
 * Base callback telling a listener whether its device is currently available.
 */
package com.tallemex.hal.devices;

public interface DeviceListener {
  void onDeviceAvailable(boolean available);
}
