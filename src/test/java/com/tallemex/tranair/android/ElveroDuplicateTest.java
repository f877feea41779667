package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.magtek.mobile.android.scra.MagTekSCRA;

import org.junit.Test;

public class ElveroDuplicateTest extends ElveroTestBase {

    private void swipe(String ksn) {
        assertTrue(MagTekSCRA.swipeOnConnectedReader("%B4111111111111111^DOE/JANE^28121010000?",
                ";4111111111111111=28121010000000000000?", "0F1E2D3C4B5A6978", ksn, "B00C0FFEE"));
    }

    @Test
    public void theSameFareOnTheSameCardAsksBeforeItIsForcedThrough() {
        toPayment(JOB_TEXT);
        payByCard();
        swipe("9010010B0C2D1E000001");
        waitUntil("the approval", () -> dialogText().contains("Payment Successful"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the receipt question", () -> dialogText().contains("email/sms receipt"));
        press(AlertDialog.BUTTON_NEGATIVE);
        awaitSent("COMP|");

        top();
        nextJobToPayment(JOB_TEXT);
        payByCard();
        swipe("9010010B0C2D1E000002");
        String first = gateway.getTransactions().get(0).get("transactionid");
        waitUntil("the duplicate question", () -> dialogText().contains("DUPLICATE REQUEST"));
        assertTrue(dialogText(), dialogText().contains("amount of $ 12.50 was already approved for this card. \nTransaction " + first));
        assertEquals(1, gateway.getTransactions().size());
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the second question", () -> dialogText().contains("Are you sure"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the approval", () -> dialogText().contains("Payment Successful"));
        assertEquals(2, gateway.getTransactions().size());
        assertEquals("true", gateway.getTransactions().get(1).get("forced"));
        String auth = gateway.getTransactions().get(1).get("approval");
        assertTrue(dialogText(), dialogText().contains("Auth code: " + auth));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the receipt question", () -> dialogText().contains("email/sms receipt"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("COMP|1250^0^0^0^" + auth + "^1111", awaitSent("COMP|"));
    }
}
