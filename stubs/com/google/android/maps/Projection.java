// Stand-in for com.google.android.maps.Projection of the Google APIs add-on (Maps v1): turns map
// positions into screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /**
     * Puts the screen pixel of the given position into out (a new Point when out is null) and
     * returns it.
     */
    Point toPixels(GeoPoint in, Point out);
}
