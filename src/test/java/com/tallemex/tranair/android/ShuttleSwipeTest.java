package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;

import IDTech.MSR.uniMag.uniMagReader;

import org.junit.After;
import org.junit.Test;

/** The ID TECH Shuttle audio-jack reader (config "IDTech Shuttle&Audio_Port") beside a meter. */
public class ShuttleSwipeTest extends DeviceTestBase {

    @After
    public void resetReader() {
        uniMagReader.reset();
    }

    @Test
    public void aSwipeOnTheShuttleReachesThePayment() throws Exception {
        configure("Pulsar P2030R&" + METER_ADDR, "", "IDTech Shuttle&Audio_Port");
        startGateway();
        Box meter = meterBox(METER_ADDR);
        logOnWithAcceptedJob();
        meterTripToPayment(meter);

        payByCard();
        awaitSwipePrompt();
        assertTrue("the reader waits for a card", uniMagReader.simulateSwipe((byte) 0, ("%B4111111111111111^DOE/JANE^2512101?" + TRACK2).getBytes()));

        assertHas("the card payment", awaitGatewayPost(), "CardNum=4111111111111111&ExpDate=1225&MagData=%B4111");
    }
}
