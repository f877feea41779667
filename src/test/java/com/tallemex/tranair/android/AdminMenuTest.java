package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

        // four wrong lock-down passwords are counted and warned of, the fifth records the time
        for (int failures = 1; failures <= 5; failures++) {
            pick(settings, "Lockdown Setup");
            int toasts = ShadowToast.shownToastCount();
            answer("guess");
            ConfigHelper.Config config = new ConfigHelper(app).read();
            if (failures <= 4) {
                assertEquals("Wrong password. " + (5 - failures) + " of 5 attempts left before a 30 minute lock-out.",
                        ShadowToast.getTextOfLatestToast());
                assertEquals(failures, config.getFailedAuthenticationCount());
                assertNull(config.getFailedAuthenticationTime());
            } else {
                assertEquals("no warning", toasts, ShadowToast.shownToastCount());
                assertEquals(4, config.getFailedAuthenticationCount());
                assertNotNull(config.getFailedAuthenticationTime());
            }
        }

        pick(settings, "Lockdown Setup");
        answer("taskpro");
        go(ConfigurationActivity.class);
        assertEquals(50, TranAirActionParams.configurationScreenType);
    }
}
