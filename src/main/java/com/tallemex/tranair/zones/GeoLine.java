package com.tallemex.tranair.zones;

/**
 * An immutable edge of a polygon, from one point to the next.
 */
public class GeoLine {

    private final GeoPoint a;
    private final GeoPoint b;

    public GeoLine(GeoPoint a, GeoPoint b) {
        this.a = a;
        this.b = b;
    }

    /**
     * True when the edge reaches the given latitude: one end lies above it and the other at or
     * below it, so a vertex on a ray is counted once, and a horizontal edge never crosses.
     */
    public boolean crosses(double lat) {
        return (a.lat > lat) != (b.lat > lat);
    }

    /** The point of this edge at the given latitude; only meaningful when it crosses it. */
    public GeoPoint getCrossing(double lat) {
        double lng = a.lng + (lat - a.lat) * (b.lng - a.lng) / (b.lat - a.lat);
        return new GeoPoint(lat, lng);
    }

    @Override
    public int hashCode() {
        return 31 * a.hashCode() + b.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        GeoLine other = (GeoLine) obj;
        return a.equals(other.a) && b.equals(other.b);
    }
}
