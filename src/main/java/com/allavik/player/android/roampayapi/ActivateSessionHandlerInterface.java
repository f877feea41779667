/*
 * Callback contract for session activation results, plus two download-control integer constants.
 */
package com.allavik.player.android.roampayapi;

public interface ActivateSessionHandlerInterface {
	public static final int CONTINUE_DOWNLOAD = 0;
	public static final int CANCEL_DOWNLOAD = 1;

	public void onResponse(InitiateSessionResults results);
}
