/*
 * Pairs an identifier and a bookable flag with a polygon area. contains() hands the point test to
 * GeoPoly's ray casting. Equality and hashing combine the id, the flag and the polygon's edge
 * list, so two zones are equal only when all three match.
 */
package com.tallemex.tranair.zones;

import java.util.List;

public class Zone {

    private final String id;

    private final GeoPoly poly;

    private final boolean bookable;

    public Zone(String id, GeoPoly poly, boolean bookable) {
        // Rejecting null here means the null branches in hashCode and equals are never taken for a
        // constructed Zone.
        if (id == null || poly == null)
            throw new NullPointerException();

        this.id = id;
        this.poly = poly;
        this.bookable = bookable;
    }

    /**
     * GeoPoly throws IllegalArgumentException for fewer than 3 points, so a Zone never has a
     * degenerate area.
     */
    public Zone(String id, List<GeoPoint> points, boolean bookable) {
        this(id, new GeoPoly(points), bookable);
    }

    public String getId() {
        return id;
    }

    public boolean isBookable() {
        return bookable;
    }

    public boolean contains(GeoPoint point) {
        return poly.contains(point);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (bookable ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((poly != null) ? poly.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Zone other = (Zone) obj;
        if (bookable != other.bookable)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (poly == null) {
            if (other.poly != null)
                return false;
        } else if (!poly.equals(other.poly))
            return false;
        return true;
    }
}
