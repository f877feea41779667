/*
 * Declares a callback that is handed a boolean isPrint flag.
 */
package com.tallemex.hal.protocols;

public interface SendCallback {
	
	void onResponse(boolean isPrint);

}
