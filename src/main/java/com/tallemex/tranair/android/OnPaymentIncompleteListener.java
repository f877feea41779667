package com.tallemex.tranair.android;

import com.tallemex.tranair.Vehicle;

/**
 * Listener to specify that payments have failed.
 */
interface OnPaymentIncompleteListener {

	/**
	 * Listener when payment has failed.
	 */
	void onPaymentIncomplete(Vehicle vehicle, String message);

}
