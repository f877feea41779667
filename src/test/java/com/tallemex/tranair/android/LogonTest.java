package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LogonTest extends AppTestBase {

    @Test
    public void logsOnWithThePinThenTheOdometerAfterAnEmptyAndAWrongPin() {
        fleet.setConfig("odometer", "true");
        startToHome();
        click(R.id.logon);
        awaitSent("START");
        go(LoginActivity.class);

        click(R.id.go);
        assertEquals("Please enter in a value", ShadowToast.getTextOfLatestToast());

        type("9999");
        click(R.id.go);
        awaitSent("LOGON|9999");
        waitUntil("the refusal", () -> "Wrong password entered.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(VehicleStatus.OFF, Vehicle.getInstance().getStatus());
        assertTrue(top() instanceof LoginActivity);

        for (int i = 0; i < 4; i++) {
            click(R.id.arrow);
        }
        type("1234");
        click(R.id.go);
        awaitSent("LOGON|1234");
        go(InputActivity.class);
        type("123456");
        click(R.id.go);
        awaitSent("DMILE|123456");
        go(ClearActivity.class);
        assertEquals(VehicleStatus.CLEAR, Vehicle.getInstance().getStatus());
        assertEquals("Not Booked In", text(R.id.current_status));
        // receipts read the driver's name from the vehicle
        assertEquals("Pat Driver", Vehicle.getInstance().getDriverName());
        assertEquals("101", TranAirSettings.getDriverNumber());
    }
}
