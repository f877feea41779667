package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FleetServer;

public class AdvancedHostTest extends AdminTestBase {

    @Test
    public void aNewUnitIdAskForARestartAndANewHostGetsTheMessages() throws Exception {
        FleetServer other = new FleetServer(0);
        try {
            startToHome();
            SettingsActivity settings = openSettings();
            pick(settings, "Advanced Options");
            AdvancedOptionsActivity options = go(AdvancedOptionsActivity.class);
            assertEquals("CAB42", text(R.id.unitid));
            assertEquals(fleet.getBaseUrl(), text(R.id.hostip));
            ((EditText) options.findViewById(R.id.unitid)).setText("CAB43");
            ((EditText) options.findViewById(R.id.hostip)).setText(other.getBaseUrl());
            click(R.id.save);
            assertEquals("CAB43", TranAirSettings.getUnitId());
            assertEquals(other.getBaseUrl(), TranAirSettings.getHostIp());

            click(R.id.back);
            assertTrue(top() instanceof MainActivity2);
            assertTrue(dialog() != null && ShadowAlertDialog.getLatestAlertDialog() == dialog());
            assertEquals("UnitID changed", shadowTitle());

            click(R.id.logon);
            assertNotNull("START reaches the new host", other.awaitReceived(deviceId(), "START", TIMEOUT));
        } finally {
            other.stop();
        }
    }

    private static String shadowTitle() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }
}
