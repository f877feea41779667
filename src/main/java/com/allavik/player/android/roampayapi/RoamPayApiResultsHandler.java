/*
 * Default handler that only logs: errors by their enum name at error level, and responses with a
 * fixed debug message that leaves the results unread.
 */
package com.allavik.player.android.roampayapi;

import android.util.Log;

public class RoamPayApiResultsHandler implements RoamPayApiResultsHandlerInterface {
    private static final String LOG_TAG = RoamPayApiResultsHandler.class.getName();

    public void onError(RoamPayApi.RoamPayApiErrors err) {
        Log.e(LOG_TAG, err.name());
    }

    @Override
    public void onResponse(RoamApiResults results) {
        Log.d(LOG_TAG,"RoamApiResults come back...=");
    }
}
