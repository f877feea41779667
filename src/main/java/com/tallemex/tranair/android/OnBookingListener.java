/*
 * Callback raised with the vehicle whose booking has changed.
 */
package com.tallemex.tranair.android;

import com.tallemex.tranair.Vehicle;

interface OnBookingListener {

	public void onBookingChanged(Vehicle vehicle);

}
