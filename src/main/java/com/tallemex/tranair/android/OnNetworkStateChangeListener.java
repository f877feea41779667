/*
 * Callback raised when network state changes; NotificationBarActivity redraws its icons.
 */
package com.tallemex.tranair.android;

interface OnNetworkStateChangeListener {
	
	void onNetworkStateChange();

}
