/*
 * A P2030R that differs only in building a CommonProtocol_TimedPrint, so every protocol.send goes
 * through that protocol.
 */
package com.tallemex.hal.drivers;

import com.tallemex.hal.protocols.CommonProtocol;
import com.tallemex.hal.protocols.CommonProtocol_TimedPrint;

public class P2030R_TimedPrint extends P2030R {
  @Override
  protected CommonProtocol newProtocol() {
	  return new CommonProtocol_TimedPrint();
  }
}
