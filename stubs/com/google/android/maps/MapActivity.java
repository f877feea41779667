// Stand-in for com.google.android.maps.MapActivity of the Google APIs add-on (Maps v1), which no
// repository serves: a plain Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /**
     * Tells whether the screen shows a route.
     */
    protected abstract boolean isRouteDisplayed();
}
