package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.tallemex.tranair.TranAirSettings;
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
        flagTripPaidInCash();

        TranAirSettings.setFlagDestEnabled(true);
        click(R.id.flag);
        go(InputActivity.class);
        type("47");
        click(R.id.go);
        awaitSent("SOON|47");
        flagTripPaidInCash();

        click(R.id.logoff);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSent("LOGOF");
        waitUntil("the home screen", () -> top() instanceof MainActivity2);
        assertEquals(VehicleStatus.OFF, Vehicle.getInstance().getStatus());
    }

    /** The dispatch server starts the flag trip: its job screen, COMPLETE, the fare, cash, the completion sent. */
    private void flagTripPaidInCash() {
        go(JobAcceptActivity.class);
        assertEquals("FLAG TRIP", text(R.id.jobaddresspickup));
        click(R.id.load);
        go(InputActivity.class);
        type("900");
        click(R.id.go);
        go(PaymentActivity.class);
        click(R.id.cash);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(awaitSent("COMPM|F-").endsWith("|900^0^0^0^CASH^0000"));
        waitUntil("the clear screen", () -> top() instanceof ClearActivity);
    }
}
