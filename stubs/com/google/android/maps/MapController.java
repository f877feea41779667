// Stand-in for com.google.android.maps.MapController of the Google APIs add-on (Maps v1): moves
// and zooms its MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Sets the zoom level, kept within 1..21, and redraws the map. Returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * Centres the map on the point and redraws it (the stand-in moves at once, without
     * animation).
     */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
