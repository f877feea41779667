/*
 * Declares the callback that receives each incoming vehicle message.
 */
package com.tallemex.tranair.android;

import com.tallemex.tranair.VehicleMessage;

interface OnVehicleMessageListener {
    public void onMessageReceived(VehicleMessage message);
};
