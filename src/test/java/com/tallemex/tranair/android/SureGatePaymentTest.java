package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import java.util.Map;

import org.junit.Test;

public class SureGatePaymentTest extends CardPaymentTestBase {

    @Test
    public void creditGoesToSureGateAndAGiftCardIsRedeemedThroughProcessGiftCard() {
        fleet.setConfig("processor", "suregate");
        logOnToClear();
        completedJob("");

        swipe(";4111111111111111=2001101?");
        AlertDialog declined = awaitDialog("Payment NOT completed");
        assertEquals("Expired Card", messageOf(declined));
        assertEquals("/ws/transact.asmx/ProcessCreditCard", gateway.getRequests().get(0).get("path"));
        press(declined, AlertDialog.BUTTON_NEUTRAL);

        swipe(";8928000012345676=4912101?");
        AlertDialog approved = awaitDialog("Payment Successful");
        Map<String, String> redeem = gateway.getRequests().get(1);
        assertEquals("/ws/transact.asmx/ProcessGiftCard Redeem 8928000012345676 12.50", redeem.get("path") + " "
                + redeem.get("TransType") + " " + redeem.get("CardNum") + " " + redeem.get("Amount"));
        String auth = messageOf(approved).substring(messageOf(approved).length() - 6);
        finishApproved(approved, null);
        // a loyalty redeem completes with its auth and the whole gift card number
        assertEquals("COMP|1250^0^0^0^" + auth + "^8928000012345676", awaitSent("COMP|"));
    }
}
