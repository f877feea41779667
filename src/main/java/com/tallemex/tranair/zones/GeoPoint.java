package com.tallemex.tranair.zones;

/*
 * An immutable Point class.
 */
public class GeoPoint {

    /** latitude */
    public final double lat;

    /** longitude */
    public final double lng;

    /** Create a new GeoPoint using latitude and longitude. */
    public GeoPoint(double lat, double lng) {
        // -180 is excluded but 180 is allowed, so that meridian has a single representation.
        if (lat > 90.0 || lat < -90.0 || lng > 180.0 || lng <= -180.0)
            throw new IllegalArgumentException();

        this.lat = lat;
        this.lng = lng;
    }

    /** Test for equality on latitude and longitude. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeoPoint other = (GeoPoint) obj;
        // Bit comparison makes 0.0 and -0.0 unequal, matching hashCode.
        if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
            return false;
        if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
            return false;
        return true;
    }

    /** Hash behavior must be consistent with equality */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(lat);
        // Folds the 64-bit pattern into 32 bits by XOR of its halves.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
