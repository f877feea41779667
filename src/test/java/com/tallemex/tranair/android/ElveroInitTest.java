package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;

public class ElveroInitTest extends ElveroTestBase {

    @Test
    public void startAssociatesTheTerminalWithTheMerchant() {
        startToHome();
        waitUntil("the terminal id", () -> !TranAirSettings.getElveRoTerminalId().isEmpty());
        assertNotNull(gateway.terminalOf(IMEI));
        assertEquals(gateway.terminalOf(IMEI), TranAirSettings.getElveRoTerminalId());
        assertEquals("MC200", TranAirSettings.getElveRoMerchantId());
        waitUntil("the progress to close", () -> dialog() == null);
    }
}
