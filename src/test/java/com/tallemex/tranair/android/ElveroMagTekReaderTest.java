package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.magtek.mobile.android.scra.MagTekSCRA;
import com.tallemex.tranair.TranAirSettings;

import java.util.Map;

import org.junit.Test;

public class ElveroMagTekReaderTest extends ElveroTestBase {

    @Test
    public void theReadersSwipeReachesTheGatewayWithItsTrackDataAndKsn() {
        toPayment(JOB_TEXT);
        payByCard();
        String track2 = ";5454545454545454=29011010000012345678?";
        assertTrue(MagTekSCRA.swipeOnConnectedReader("%B5454545454545454^ROE/RICHARD^2901101000?", track2,
                "C3D4E5F60718293A4B5C6D7E8F901A2B", "FFFF9876543210E00007", "B0012345"));
        waitUntil("the approval", () -> dialogText().contains("Payment Successful"));
        Map<String, String> sent = gateway.getTransactions().get(0);
        assertEquals("2", sent.get("transactiontype"));
        assertEquals("C3D4E5F60718293A4B5C6D7E8F901A2B", sent.get("enc"));
        assertEquals("FFFF9876543210E00007", sent.get("ksn"));
        assertEquals(String.valueOf(track2.length() - 2), sent.get("lengthkey"));
        assertEquals("B0012345", sent.get("cardreadersn"));
        assertEquals("B0012345", TranAirSettings.getMagTekSerial());
        assertEquals("5454545454545454", sent.get("cc"));
        assertEquals("2901", sent.get("exp"));
        assertEquals("ROE/RICHARD", sent.get("hold"));
        assertEquals("1250", sent.get("total"));
    }
}
