/*
 * Receives card data; in CommonMeter, track2 is built as ';' + pan + '=' + track data + '?'.
 */
package com.tallemex.hal.devices;

public interface SwipeListener extends DeviceListener {
  public void onSwipe(String pan, String expirationDate, String track2);
}
