package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

import org.junit.Test;

public class ResyncTest extends AppTestBase {


    @Test
    public void aStartFromTheDispatcherRoutesTheScreensByStatus() {
        startToHome();
        logOn("1234");

        fleet.sendStart(deviceId(), "N");
        go(ClearActivity.class);
        assertEquals(VehicleStatus.BUSY, Vehicle.getInstance().getStatus());
        assertNotNull("busy layout", top().findViewById(R.id.available));

        fleet.sendStart(deviceId(), " ");
        go(ClearActivity.class);
        assertEquals(VehicleStatus.CLEAR, Vehicle.getInstance().getStatus());
        assertNotNull("clear layout", top().findViewById(R.id.flag));

        fleet.sendStart(deviceId(), "A|" + JOB_TEXT);
        go(ClearActivity.class);
        go(JobAcceptActivity.class);
        assertEquals(VehicleStatus.ASSIGNED, Vehicle.getInstance().getStatus());
        assertEquals(JobStatus.ACCEPTED, Vehicle.getInstance().getJob().getStatus());

        fleet.sendStart(deviceId(), "P|" + JOB_TEXT);
        go(ClearActivity.class);
        go(JobAcceptActivity.class);
        assertEquals(VehicleStatus.LOADED, Vehicle.getInstance().getStatus());
        assertEquals(JobStatus.LOADED, Vehicle.getInstance().getJob().getStatus());

        fleet.sendStart(deviceId(), "O|Shift ended by dispatch");
        go(LoginActivity.class);
        assertEquals(VehicleStatus.OFF, Vehicle.getInstance().getStatus());
        assertEquals("Shift ended by dispatch", Vehicle.getInstance().getMessages().get(0).getText());
    }
}
