/*
 * Declares the callback that receives a vehicle object on a status update.
 */
package com.tallemex.tranair.android;

import com.tallemex.tranair.Vehicle;

interface OnVehicleStatusListener {
    public void onVehicleStatus(Vehicle vehicle);
};
