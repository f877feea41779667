/*
 * Declares the callback that receives a vehicle object on a zone update.
 */
package com.tallemex.tranair.android;

import com.tallemex.tranair.Vehicle;

interface OnZoneUpdateListener {
    public void onZoneUpdate(Vehicle vehicle);
};
