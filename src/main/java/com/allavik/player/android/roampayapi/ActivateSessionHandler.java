/*
 * Receives session activation callbacks and only logs them: a debug line when results arrive, and
 * an error line with the error type.
 */
package com.allavik.player.android.roampayapi;

import android.util.Log;

public class ActivateSessionHandler implements ActivateSessionHandlerInterface {
	@Override
	public void onResponse(InitiateSessionResults results) {
		Log.d("CreateActivity", "Activate Results come back...sessionUserName is=");

	}

	public void onError(RoamPayApi.RoamPayApiErrors errorType) {
		Log.e("CreateActivity", "ActivateSessionHandler: " + errorType.toString());
	}

}
