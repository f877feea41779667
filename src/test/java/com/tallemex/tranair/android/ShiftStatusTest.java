package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

import org.junit.Test;

public class ShiftStatusTest extends AppTestBase {

    @Test
    public void busyAvailableFlagAndLogOffFromTheClearScreen() {
        startToHome();
        logOn("1234");

        click(R.id.busy);
        awaitSent("BUSY");
        waitUntil("the busy screen", () -> top().findViewById(R.id.available) != null);
        assertEquals("Busy", text(R.id.current_status));

        click(R.id.available);
        awaitSent("CLEAR");
        waitUntil("the clear screen", () -> top().findViewById(R.id.flag) != null);
        assertEquals("Not Booked In", text(R.id.current_status));

        click(R.id.flag);
        awaitSent("SOON|0");
        assertEquals(VehicleStatus.FLAG, Vehicle.getInstance().getStatus());

        click(R.id.logoff);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSent("LOGOF");
        waitUntil("the home screen", () -> top() instanceof MainActivity2);
        assertEquals(VehicleStatus.OFF, Vehicle.getInstance().getStatus());
    }
}
