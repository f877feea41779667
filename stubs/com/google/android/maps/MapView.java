// Stand-in for com.google.android.maps.MapView of the Google APIs add-on (Maps v1). It renders no
// tiles: it keeps a centre, a zoom level and overlays, lets the overlays draw in onDraw and
// projects positions linearly around the centre (256 * 2^zoom pixels span 360 degrees).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private boolean builtInZoomControls;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            // Pixels per microdegree at the current zoom.
            double scale = (256.0 * (1L << zoom)) / 360e6;
            out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * scale);
            out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * scale);
            return out;
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public MapController getController() {
        return controller;
    }

    /**
     * The live list of overlays; they draw in list order.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public Projection getProjection() {
        return projection;
    }

    int setZoom(int zoomLevel) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return zoom;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long when = getDrawingTime();
        // One pass without shadows. A true return (draw again) is not acted on: the stand-in has
        // nothing that animates.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false, when);
        }
    }
}
