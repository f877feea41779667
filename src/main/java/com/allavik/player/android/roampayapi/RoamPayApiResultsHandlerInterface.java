/*
 * Callback through which finished RoamPay API results are delivered.
 */
package com.allavik.player.android.roampayapi;

public interface RoamPayApiResultsHandlerInterface {

    void onResponse(RoamApiResults results);

}
