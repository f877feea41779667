package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;

import com.zallatia.unipaysdk.UniMagManager;

import org.junit.After;
import org.junit.Test;

/** The UniPay audio-jack reader (config "IDTech UniPay&Audio_Port") beside a meter. */
public class UniPaySwipeTest extends DeviceTestBase {

    @After
    public void resetReader() {
        UniMagManager.reset();
    }

    @Test
    public void aSwipeOnTheUniPayReachesThePayment() throws Exception {
        configure("Pulsar P2030R&" + METER_ADDR, "", "IDTech UniPay&Audio_Port");
        startGateway();
        Box meter = meterBox(METER_ADDR);
        logOnWithAcceptedJob();
        meterTripToPayment(meter);

        payByCard();
        awaitSwipePrompt();
        assertTrue("the reader waits for a card", UniMagManager.simulateSwipe((byte) 0, ("%B4111111111111111^DOE/JANE^2512101?" + TRACK2).getBytes()));

        assertHas("the card payment", awaitGatewayPost(), "CardNum=4111111111111111&ExpDate=1225&MagData=%B4111");
    }
}
