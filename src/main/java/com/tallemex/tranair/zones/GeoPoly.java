package com.tallemex.tranair.zones;

import java.util.ArrayList;
import java.util.List;

public class GeoPoly {

    private final List<GeoLine> edges = new ArrayList<GeoLine>();

    /**
     * Consecutive points become edges in list order.
     */
    public GeoPoly(List<GeoPoint> points) {
        // polygon must have at least 3 points
        if (points.size() < 3)
            throw new IllegalArgumentException("a polygon must have at least 3 vertices");

        // create the edges from the points
        GeoPoint[] nodes = points.toArray(new GeoPoint[points.size()]);
        for (int i = 1; i < nodes.length; i++)
            edges.add(new GeoLine(nodes[i - 1], nodes[i]));

        // close the polygon if start and end are not equal
        if (!nodes[nodes.length - 1].equals(nodes[0]))
            edges.add(new GeoLine(nodes[nodes.length - 1], nodes[0]));
    }

    // ray casting: an odd number of edge crossings to the right means inside
    public boolean contains(GeoPoint p) {
        int count = 0;
        // Counts edges that reach p's latitude and cross it east of p.
        for (GeoLine edge : edges)
            if (edge.crosses(p.lat))
                if (edge.getCrossing(p.lat).lng > p.lng)
                    ++count;

        return (count & 1) == 1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((edges == null) ? 0 : edges.hashCode());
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
        GeoPoly other = (GeoPoly) obj;
        if (edges == null) {
            if (other.edges != null)
                return false;
        } else if (!edges.equals(other.edges))
            return false;
        return true;
    }


}
