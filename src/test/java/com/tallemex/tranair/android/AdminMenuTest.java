package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AdminMenuTest extends AdminTestBase {

    @Test
    public void theAdminPasswordOpensTheMenuAndLockdownSetupAsksItsOwn() throws Exception {
        startToHome();
        SettingsActivity settings = openSettings();

        adminPassword(settings, "guess");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull("no menu", dialog());

        pick(settings, "Lockdown Setup");
        answer("guess");
        assertEquals("Wrong password. 4 of 5 attempts left before a 30 minute lock-out.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, new ConfigHelper(app).read().getFailedAuthenticationCount());

        pick(settings, "Lockdown Setup");
        answer("taskpro");
        go(ConfigurationActivity.class);
        assertEquals(50, TranAirActionParams.configurationScreenType);
    }
}
