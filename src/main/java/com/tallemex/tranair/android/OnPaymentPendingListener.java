package com.tallemex.tranair.android;

import com.tallemex.tranair.Vehicle;

/**
 * Listener to specify that payments are pending
 */
interface OnPaymentPendingListener {

	/**
	 * Listener when payment is pending
	 */
	void onPaymentPending(Vehicle vehicle, String message);

}
