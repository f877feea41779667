package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startsToTheHomeScreenWithTheFleetsSettings() {
        MainActivity2 home = startToHome();
        assertEquals(fleet.getBaseUrl(), TranAirSettings.getHostIp());
        String shown = visibleText(home.getWindow().getDecorView());
        assertTrue(shown, shown.contains("CAB42"));
    }
}
