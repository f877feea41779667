package com.tallemex.tranair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.android.AppTestBase;
import com.tallemex.tranair.client.Message;
import com.tallemex.tranair.client.TACommSystem;

import java.math.BigDecimal;

import org.junit.Test;

/** The job-text rules and the offer retransmission rule. */
public class JobRulesTest extends AppTestBase {

    @Test
    public void pickupAndDropOffLinesGiveNameLandmarkAddressAndComment() {
        Job plain = new Job("PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^1250");
        assertEquals("Jane Doe", plain.getPickupName());
        assertEquals("100 Main St\nTucson AZ", plain.getPickupAddress().getDescription());
        assertEquals("200 Oak Ave\nTucson AZ", plain.getDropoffAddress().getDescription());
        assertEquals(new BigDecimal("12.50"), plain.getFare());

        Job truncated = new Job("PICKUP\nJane Doe\nAirport...\n1 Terminal Rd\nTucson AZ...\nGate 4"
                + "^DROPOFF\nHotel...\n9 Main St\nTucson...\nBack door");
        assertEquals("Airport", truncated.getPickupLandmark());
        assertEquals("1 Terminal Rd\nTucson AZ", truncated.getPickupAddress().getDescription());
        assertEquals("Gate 4", truncated.getPickupComment());
        assertEquals("Hotel", truncated.getDropoffLandmark());
        assertEquals("9 Main St\nTucson", truncated.getDropoffAddress().getDescription());
        assertEquals("Back door", truncated.getDropoffComment());

        Job twoLines = new Job("PICKUP\nJane Doe\nUnit 4\n100 Main St\nTucson AZ^DROPOFF\nSuite 2\n200 Oak Ave\nTucson AZ");
        assertEquals("Unit 4 100 Main St\nTucson AZ", twoLines.getPickupAddress().getDescription());
        assertEquals("Suite 2 200 Oak Ave\nTucson AZ", twoLines.getDropoffAddress().getDescription());
        assertEquals(BigDecimal.ZERO, twoLines.getFare());

        Job all = new Job("PICKUP\nJane Doe\nMall...\nUnit 4\n100 Main St\nTucson AZ...\nCall first"
                + "^DROPOFF\nPark...\nSuite 2\n200 Oak Ave\nTucson...\nSide gate");
        assertEquals("Mall", all.getPickupLandmark());
        assertEquals("Unit 4 100 Main St\nTucson AZ", all.getPickupAddress().getDescription());
        assertEquals("Call first", all.getPickupComment());
        assertEquals("Park", all.getDropoffLandmark());
        assertEquals("Suite 2 200 Oak Ave\nTucson", all.getDropoffAddress().getDescription());
        assertEquals("Side gate", all.getDropoffComment());

        assertEquals("Flag Trip", new Job("flag trip").getDropoffAddress().getDescription());
    }

    @Test
    public void grabACabMarksFromHeaderOrSectionsUnlessPaymentIsOff() {
        String trip = "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ";
        assertTrue(new Job("GRAB-A-CAB " + trip).isGACJob());
        assertTrue(new Job(trip + "^GAC").isGACJob());
        assertFalse(new Job(trip + "^GACN").isGACJob());
        Job fareAndGac = new Job(trip + "^1575^GAC");
        assertTrue(fareAndGac.isGACJob());
        assertEquals(new BigDecimal("15.75"), fareAndGac.getFare());
        assertFalse(new Job("GRAB-A-CAB payment=false " + trip + "^GAC").isGACJob());
        assertFalse(new Job(trip).isGACJob());
    }

    @Test
    public void anOfferRepeatingThePreviousIdAndTextIsARetransmission() {
        Vehicle vehicle = Vehicle.getInstance(TACommSystem.getInstance(app), deviceId(), "CAB42");
        String a = "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ";
        String b = "PICKUP\nJohn Roe\n5 Elm St\nTucson AZ^DROPOFF\n9 Pine Rd\nTucson AZ";
        vehicle.messageReceived(new Message("5|JOBO|" + a));
        vehicle.messageReceived(new Message("5|JOBO|" + a));
        assertEquals(1, vehicle.getJobs().size());
        vehicle.messageReceived(new Message("5|JOBO|" + b));
        vehicle.messageReceived(new Message("6|JOBO|" + b));
        assertEquals(3, vehicle.getJobs().size());

        vehicle.messageReceived(new Message("7|JOBOM|3001-1|" + a));
        vehicle.messageReceived(new Message("7|JOBOM|3001-1|" + a));
        vehicle.messageReceived(new Message("8|JOBOM|3002-1|" + a));
        assertEquals(5, vehicle.getJobs().size());
        assertEquals(JobStatus.OFFERED, vehicle.getJob("3002-1").getStatus());
    }
}
