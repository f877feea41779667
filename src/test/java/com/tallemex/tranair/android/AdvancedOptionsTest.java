package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;

public class AdvancedOptionsTest extends AdminTestBase {

    @Test
    public void theTogglesAreSavedAndTheOdometerIsAskedAtLogOn() {
        startToHome();
        SettingsActivity settings = openSettings();
        pick(settings, "Advanced Options");
        go(AdvancedOptionsActivity.class);
        for (int on : new int[] {R.id.ptt_on, R.id.mileage_on, R.id.odometer_on, R.id.editpayment_on,
                R.id.printaddress_on, R.id.destzone_on, R.id.customextras_on}) {
            click(on);
        }
        click(R.id.save);
        assertTrue(top() instanceof SettingsActivity);
        assertTrue(TranAirSettings.isPttEnabled() && TranAirSettings.isMileageEnabled()
                && TranAirSettings.isOdometerEnabled() && TranAirSettings.isEditPaymentEnabled()
                && TranAirSettings.isPrintAddressEnabled() && TranAirSettings.isFlagDestEnabled()
                && TranAirSettings.isCustomExtrasEnabled());

        click(R.id.back);
        click(R.id.logon);
        go(LoginActivity.class);
        type("1234");
        click(R.id.go);
        go(InputActivity.class);
        assertEquals(12, TranAirActionParams.inputScreenType);
        type("1234");
        click(R.id.go);
        awaitSent("DMILE|1234");
        go(ClearActivity.class);
        assertEquals(123.4f, TranAirSettings.getOdometer(), 0.01f);
    }
}
