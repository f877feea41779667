/*
 * Simple XML binding for a company element; its inline zone children fill the list, and unknown
 * content is ignored.
 */
package com.tallemex.tranair.zones;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CompanyTag {

    @ElementList(inline = true)
    private List<ZoneTag> zones;

    public List<ZoneTag> getZones() {
        return zones;
    }
}
