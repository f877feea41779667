package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;

import standin.FleetServer;

public class AdvancedHostTest extends AdminTestBase {

    @Test
    public void aNewUnitIdAsksForARestartAndTheNewHostGetsTheMessages() throws Exception {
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
            assertEquals("UnitID changed", shadowOf((AlertDialog) dialog()).getTitle().toString());

            click(R.id.logon);
            assertNotNull("START reaches the new host", other.awaitReceived(deviceId(), "START", TIMEOUT));
        } finally {
            other.stop();
        }
    }
}
