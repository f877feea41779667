package com.tallemex.tranair.zones;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One vertex of a zone's polygon. Every point of a zone carries the zone's id.
 */
@Root(name = "point", strict = false)
public class PointTag {

    @Attribute(name = "zone-id")
    private String zoneId;

    @Attribute(name = "latitude")
    private double latitude;

    @Attribute(name = "longitude")
    private double longitude;

    public String getZoneId() {
        return zoneId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
