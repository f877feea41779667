package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

import org.junit.Test;

public class JobOfferTest extends AppTestBase {

    @Test
    public void rejectReturnsToClearAndAcceptShowsThePickupAndDropOff() {
        logOnToClear();
        JobActivity offer = offer(null, JOB_TEXT);
        assertTrue(text(R.id.jobHeading), text(R.id.jobHeading).contains("Jane Doe"));
        click(R.id.reject);
        awaitSent("REJCT");
        waitUntil("the offer screen to close", offer::isFinishing);
        assertTrue(top() instanceof ClearActivity);
        assertNull(Vehicle.getInstance().getJob());

        accepted(null, JOB_TEXT);
        awaitSent("AMILE|0");
        String pickup = text(R.id.jobaddresspickup);
        assertTrue(pickup, pickup.startsWith("Jane Doe\n") && pickup.contains("\n100 Main St\nTucson AZ\n"));
        assertTrue(text(R.id.jobaddressdropoff), text(R.id.jobaddressdropoff).contains("\n200 Oak Ave\nTucson AZ\n"));
        assertEquals("LOAD", text(R.id.load));
        assertEquals(VehicleStatus.ASSIGNED, Vehicle.getInstance().getStatus());
    }
}
