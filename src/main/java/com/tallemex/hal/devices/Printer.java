/*
 * Contract for a receipt printer: printing text or a bitmap with a completion callback, status
 * queries, listener registration, and the frame size and line width used to split text.
 */
package com.tallemex.hal.devices;

import android.graphics.Bitmap;

import com.tallemex.hal.protocols.SendCallback;

public interface Printer {
  public void print(Bitmap image, SendCallback callback);
  public void print(String text, SendCallback callback);
  public void requestPrinterStatus(SendCallback callback);
  public void addPrinterListener(PrinterListener listener);
  public void removePrinterListener(PrinterListener listener);
  public void removePrinterListeners();
  public boolean isImageSupported();
  public int getFrameSize();
  public int getLineWidth();
}
