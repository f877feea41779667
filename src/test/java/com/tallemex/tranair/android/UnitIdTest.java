package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnitIdTest extends AppTestBase {

    @Test
    public void anInvalidUnitIdIsAskedForBeforeTheConfigSync() {
        app.getSharedPreferences("TranAirPersistent", Context.MODE_PRIVATE).edit().remove("unitId").commit();

        launch(MainActivity.class, new Intent(app, MainActivity.class));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertNull(fleet.getLastReport());
        Button ok = ask.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText input = (EditText) shadowOf(ask).getView();
        input.setText("cab");
        assertFalse(ok.isEnabled());
        input.setText("cab7");
        assertTrue(ok.isEnabled());
        ok.performClick();

        go(MainActivity2.class);
        assertEquals("CAB7", TranAirSettings.getUnitId());
        assertTrue(fleet.getLastReport().contains("CAB7"));
    }
}
