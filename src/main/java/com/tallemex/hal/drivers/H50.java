/*
 * A P25 driver that swaps in H50Protocol, uses a 32-character line and a frame size of 9999, and
 * answers bridge-mode requests by sending bridge frames inherited from P25 instead of refusing
 * them.
 */
package com.tallemex.hal.drivers;

import com.tallemex.hal.protocols.FenriNoFrame;
import com.tallemex.hal.protocols.FrameProtocol;
import com.tallemex.hal.protocols.H50Protocol;
import com.tallemex.hal.protocols.SendCallback;

public class H50 extends P25 {
  @Override
  public void setBridgeMode(boolean enabled, SendCallback callback) {
    protocol.send(enabled ? bridgeOffFrame : bridgeOnFrame, callback, null);
  }

  @Override
  protected FrameProtocol<FenriNoFrame> newProtocol() {
    return new H50Protocol();
  }

  @Override
  public int getLineWidth() {
    return 32;
  }

@Override
public int getFrameSize() {
	return 9999;
}
}
