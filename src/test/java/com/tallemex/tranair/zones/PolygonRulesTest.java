package com.tallemex.tranair.zones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PolygonRulesTest {

    private static GeoPoint p(double lat, double lng) {
        return new GeoPoint(lat, lng);
    }

    /** A polygon through latitude, longitude pairs. */
    private static GeoPoly poly(double... latLng) {
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        for (int i = 0; i < latLng.length; i += 2) {
            points.add(p(latLng[i], latLng[i + 1]));
        }
        return new GeoPoly(points);
    }

    // the stand-in's zones 10 and 20: squares side by side, sharing the edge at lng -110.90
    private final GeoPoly west = poly(32.20, -110.95, 32.25, -110.95, 32.25, -110.90, 32.20, -110.90);
    private final GeoPoly east = poly(32.20, -110.90, 32.25, -110.90, 32.25, -110.85, 32.20, -110.85);

    @Test
    public void anEdgeCrossesALatitudeBetweenItsEndsCountingAnEndOnItOnce() {
        GeoLine up = new GeoLine(p(0, 0), p(2, 4));
        assertTrue(up.crosses(1));
        assertEquals(2.0, up.getCrossing(1).lng, 1e-9);
        assertEquals(1.0, new GeoLine(p(2, 4), p(0, 0)).getCrossing(0.5).lng, 1e-9);
        assertFalse(up.crosses(3));
        assertFalse(up.crosses(-1));
        // a vertex at the latitude belongs to the edge running above it only
        assertTrue(up.crosses(0));
        assertFalse(up.crosses(2));
        assertTrue(new GeoLine(p(2, 4), p(4, 0)).crosses(2));
        // a level edge never crosses, not even its own latitude
        assertFalse(new GeoLine(p(1, 0), p(1, 5)).crosses(1));
    }

    @Test
    public void aPointIsInsideWhenARayEastCrossesAnOddNumberOfEdges() {
        assertTrue(west.contains(p(32.22, -110.93)));
        assertFalse(west.contains(p(32.22, -110.87)));
        assertFalse(west.contains(p(32.30, -110.93)));
        assertFalse(west.contains(p(32.22, -111.00)));
        // a concave U: the notch is outside, both arms inside
        GeoPoly u = poly(0, 0, 3, 0, 3, 1, 1, 1, 1, 2, 3, 2, 3, 3, 0, 3);
        assertFalse(u.contains(p(2, 1.5)));
        assertTrue(u.contains(p(2, 0.5)));
        assertTrue(u.contains(p(2, 2.5)));
        assertTrue(u.contains(p(0.5, 1.5)));
        // a ray through a vertex of a diamond counts it once
        GeoPoly diamond = poly(0, 1, 1, 0, 0, -1, -1, 0);
        assertTrue(diamond.contains(p(0, -0.5)));
        assertTrue(diamond.contains(p(0, 0.5)));
        assertFalse(diamond.contains(p(0, -1.5)));
        assertFalse(diamond.contains(p(0, 1.5)));
        // a polygon given closed is the same polygon
        assertEquals(west, poly(32.20, -110.95, 32.25, -110.95, 32.25, -110.90, 32.20, -110.90, 32.20, -110.95));
    }

    @Test
    public void pointsOnEdgesAndVerticesBelongToExactlyOneOfTwoNeighbouringZones() {
        // the shared edge goes to the zone east of it; the south edge is in, the north edge out
        GeoPoint[] onEdges = {p(32.22, -110.90), p(32.20, -110.90), p(32.25, -110.90), p(32.20, -110.93),
                p(32.20, -110.95)};
        boolean[] inWest = {false, false, false, true, true};
        for (int i = 0; i < onEdges.length; i++) {
            assertEquals("west " + i, inWest[i], west.contains(onEdges[i]));
        }
        assertTrue(east.contains(onEdges[0]));
        assertTrue(east.contains(onEdges[1]));
        assertFalse(east.contains(onEdges[2]));
        assertFalse(west.contains(p(32.25, -110.93)));
        assertFalse(west.contains(p(32.22, -110.95 - 1e-9)));
    }
}
