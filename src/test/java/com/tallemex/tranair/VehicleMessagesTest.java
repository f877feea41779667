package com.tallemex.tranair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.tallemex.tranair.android.AppTestBase;
import com.tallemex.tranair.client.Message;

import org.junit.Test;

/** The rules Vehicle applies to what the server sends, fed to the running app's vehicle. */
public class VehicleMessagesTest extends AppTestBase {

    static final String JOB = "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^1250";

    private Vehicle vehicle;

    private void receive(String text) {
        vehicle.messageReceived(new Message(text));
    }

    /** Each row: the START text; the vehicle status; the first job's status or "-"; the newest message or "-"; the booked zone. */
    static final String[][] START_FLAGS = {
            {"1|START", "CLEAR", "-", "-", ""},
            {"2|START| ", "CLEAR", "-", "-", ""},
            {"3|START| |N", "CLEAR", "-", "New Job Offered", ""},
            {"4|START| |10,Position 2", "CLEAR", "-", "-", "10"},
            {"5|START| |10,Position 2,x", "CLEAR", "-", "-", ""},
            {"6|START|O", "OFF", "-", "-", ""},
            {"7|START|O|Shift over", "OFF", "-", "Shift over", ""},
            {"8|START|A|" + JOB, "ASSIGNED", "ACCEPTED", "-", ""},
            {"9|START|A", "OFF", "-", "-", ""},
            {"A|START|P|" + JOB, "LOADED", "LOADED", "-", ""},
            {"B|START|N", "BUSY", "-", "-", ""},
            {"C|START|M|" + JOB, "LOADED", "SOON_TO_CLEAR", "-", ""},
            {"D|START|m", "FLAG", "LOADED", "-", ""},
            {"E|START|X", "OFF", "-", "-", ""},
    };

    @Test
    public void startFlagsSetTheStatusAndReplaceJobsMessagesAndBooking() {
        startToHome();
        vehicle = Vehicle.getInstance();
        for (String[] row : START_FLAGS) {
            receive("F0|MSG|left from before");
            receive("F1|JOBO|" + JOB);
            receive(row[0]);
            String what = row[0].substring(0, Math.min(row[0].length(), 12));
            assertEquals(what, row[1], vehicle.getStatus().name());
            assertEquals(what, row[2], vehicle.getJob() == null ? "-" : vehicle.getJob().getStatus().name());
            assertEquals(what, row[2].equals("-") ? 0 : 1, vehicle.getJobs().size());
            assertEquals(what, row[3], vehicle.getMessages().isEmpty() ? "-" : vehicle.getMessages().get(0).getText());
            assertEquals(what, row[4], vehicle.getBookedZone());
        }
    }

    @Test
    public void aBookingWithoutADescriptionAndAJobWithOnlyAPickupAreKept() {
        startToHome();
        vehicle = Vehicle.getInstance();
        receive("A1|BOOK|12");
        assertEquals("12", vehicle.getBookedZone());
        receive("A2|JOBO|PICKUP\nJane Doe^");
        assertEquals(JobStatus.OFFERED, vehicle.getOfferedJob().getStatus());
    }

    @Test
    public void aWrongFieldCountIsNeitherAckedNorProcessed() {
        startToHome();
        cellDataConnected();
        vehicle = Vehicle.getInstance();
        receive("E1|JOBO|a|b");
        receive("E2|MSG|Meet at|the depot");
        receive("E3|ACCPT");
        receive("E4|BUSY");
        receive("E5|LOGON|Fail");
        assertNull(vehicle.getOfferedJob());
        assertEquals(0, vehicle.getMessages().size());
        assertEquals(VehicleStatus.INVALIDINPUT, vehicle.getStatus());

        receive("E6|LOGON|Ok");
        receive("E7|MSG|Meet at the depot&#xd;now");
        receive("E8|JOBO|" + JOB);
        awaitSent("ACK|E8");
        assertEquals(VehicleStatus.CLEAR, vehicle.getStatus());
        assertEquals("Meet at the depot now", vehicle.getMessages().get(0).getText());
        assertEquals(JobStatus.OFFERED, vehicle.getOfferedJob().getStatus());
        for (String ack : new String[] {"ACK|E4", "ACK|E5", "ACK|E6", "ACK|E7"}) {
            assertEquals(ack, fleet.awaitReceived(deviceId(), ack, 0));
        }
        for (String ack : new String[] {"ACK|E1", "ACK|E2", "ACK|E3"}) {
            assertFalse(ack, fleet.getReceived(deviceId()).contains(ack));
        }
    }
}
