/*
 * Simple XML binding for one zone element: an optional overlay attribute, false when absent, and
 * its inline point children.
 */
package com.tallemex.tranair.zones;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "zone", strict = false)
public class ZoneTag {

    @Attribute(required = false)
    private boolean overlay;

    @ElementList(inline = true)
    private List<PointTag> points;

    public boolean isOverlay() {
        return overlay;
    }

    public List<PointTag> getPoints() {
        return points;
    }
}
