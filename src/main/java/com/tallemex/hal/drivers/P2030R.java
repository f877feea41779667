/*
 * CommonMeter for a meter without go-vacant support whose trips end in TIME_OFF, with a receipt
 * frame size of 127 and a line width of 16.
 */
package com.tallemex.hal.drivers;

import com.tallemex.hal.devices.MeterListener;
import com.tallemex.hal.protocols.CommonFrame;

public class P2030R extends CommonMeter {
  private final static int LINE_WIDTH = 16;
  private final static int FRAME_SIZE = 127;

  @Override
  public void goVacant() {
  }

  @Override
  public boolean isGoVacantSupported() {
    return false;
  }

  @Override
  public int getEndingState() {
    return MeterListener.TIME_OFF;
  }

  @Override
  public void setConfig(boolean receiptsEnabled, boolean runningFareEnabled, boolean pingOnHiredEnabled) {
    // The payload is one ASCII digit per flag in this order; for example, ping on and running fare
    // off gives "10". receiptsEnabled is not sent.
    boolean[] flags = { pingOnHiredEnabled, runningFareEnabled };
    byte[] data = new byte[flags.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = (flags[i]) ? (byte) '1' : (byte) '0';
    }

    CommonFrame frame = new CommonFrame((byte) 103, data);

    protocol.send(frame, null, null);
  }

  @Override
  public int getLineWidth() {
    return LINE_WIDTH;
  }

  @Override
  public int getFrameSize() {
    return FRAME_SIZE;
  }
}
