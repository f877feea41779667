/*
 * Printer status callback; CommonMeter maps status bytes '0', '1' and '2' to ERROR, BUSY and
 * READY.
 */
package com.tallemex.hal.devices;

public interface PrinterListener extends DeviceListener {
  static final int STATUS_READY = 0;
  static final int STATUS_BUSY = 1;
  static final int STATUS_ERROR = 2;

  public void onPrinterStatus(int status);
}
