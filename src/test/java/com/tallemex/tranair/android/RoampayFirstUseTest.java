package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoampayFirstUseTest extends RoampayTestBase {

    @Test
    public void provisionsWithTheActivationCodeThenOpensASession() throws Exception {
        RoampayActivity screen = toRoampay();
        startSwipe();
        assertEquals("downloadSettings AB3DE", roam.awaitCall(0, "downloadSettings", TIMEOUT));
        assertNotNull(roam.awaitCall(0, "initiateSession2 ", TIMEOUT));
        assertEquals("initiateRoamPaySession roamuser ok", roam.awaitCall(0, "initiateRoamPaySession", TIMEOUT));
        assertTrue(screen.getFileStreamPath("provision").exists());
    }
}
