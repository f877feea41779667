// Stand-in for com.google.android.maps.Overlay of the Google APIs add-on (Maps v1): something a
// MapView draws on top of the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /**
     * Draws the overlay; this base draws nothing.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Draws the overlay at the given drawing time. Returns true to ask for another draw right
     * away; this base hands over to {@link #draw(Canvas, MapView, boolean)} and returns false.
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
