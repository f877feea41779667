package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.tallemex.tranair.TranAirSettings;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MjmPaymentTest extends CardPaymentTestBase {

    static final String CARD = "6368000012345678";

    @Before
    public void mjmFleet() {
        TranAirSettings.setUnitId("AMEL12");
    }

    @Test
    public void aFareCardShortOfTheFareIsRefusedAndOneThatCoversItPaysAfterABalanceInquiry() {
        mjm.setBalance(CARD, 1000);
        logOnToClear();
        completedJob("1234-5");

        swipe(";" + CARD + "=4912101?");
        AlertDialog refused = awaitDialog("Payment NOT completed");
        assertEquals("Declined: Insufficient Funds", messageOf(refused));
        assertEquals(1, mjm.getRequests().size());
        press(refused, AlertDialog.BUTTON_NEUTRAL);

        mjm.setBalance(CARD, 5000);
        swipe(";" + CARD + "=4912101?");
        AlertDialog approved = awaitDialog("Payment Successful");
        Map<String, String> balance = mjm.getRequests().get(1);
        Map<String, String> purchase = mjm.getRequests().get(2);
        assertEquals("1 2", balance.get("RequestType") + " " + purchase.get("RequestType"));
        assertEquals("66 " + CARD + " 1249 1250 12 101 1234", purchase.get("SourceID") + " " + purchase.get("CardNumber")
                + " " + purchase.get("ExpDate") + " " + purchase.get("Amount") + " " + purchase.get("VehicleID") + " "
                + purchase.get("DriverID") + " " + purchase.get("TripID"));
        assertEquals("Transaction: 3750\nAuth code: MJ4101", messageOf(approved));
        finishApproved(approved, null);
        // the purchase's auth; MJM's result keeps no card number
        assertEquals("COMPM|1234-5|1250^0^0^0^MJ4101^0000", awaitSent("COMPM|"));
        assertEquals(Long.valueOf(3750), mjm.getBalance(CARD));
    }
}
