package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.zones.GeoPoint;
import com.tallemex.tranair.zones.Zone;

import java.util.Set;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startSyncsTheConfigDownloadsTheZonesAndShowsTheHomeScreen() {
        fleet.setConfig("processor", "suregate");
        fleet.setConfig("address/name", "Desert Cab");
        fleet.setConfig("metric", "true");

        MainActivity2 home = startToHome();

        assertTrue(fleet.getLastReport().contains("CAB42"));
        assertEquals(fleet.getBaseUrl(), TranAirSettings.getHostIp());
        assertEquals("suregate", TranAirSettings.getPaymentProcessor());
        assertEquals("Desert Cab", TranAirSettings.getFleetName());
        assertTrue(TranAirSettings.isMetricEnabled());

        Set<Zone> zones = app.getZonesContaining(new GeoPoint(32.22, -110.93));
        assertEquals(1, zones.size());
        assertEquals("10", zones.iterator().next().getId());

        String shown = visibleText(home.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Log on") && shown.contains("Settings") && shown.contains("Quit"));
        assertTrue(shown, shown.contains("CAB42"));
    }
}
