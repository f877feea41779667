package com.tallemex.tranair.android;

/**
 * Listener for when a client resets.
 */
interface OnResetListener {

	/**
	 * A client requests to reset.
	 */
	void onReset();

}
