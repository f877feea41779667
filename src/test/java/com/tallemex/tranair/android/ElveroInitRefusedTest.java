package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;

public class ElveroInitRefusedTest extends ElveroTestBase {

    @Test
    public void aRefusedLoginShowsTheGatewaysMessage() {
        fleet.setConfig("password", "not-the-password");
        startToHome();
        waitUntil("the error", () -> dialogText().contains("Error 29"));
        assertTrue(dialogText(), dialogText().contains("Authentication Denied: user name or password not valid"));
        assertTrue(TranAirSettings.getElveRoTerminalId().isEmpty());
    }
}
