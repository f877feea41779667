package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.magtek.mobile.android.scra.MagTekSCRA;

import java.util.Map;

import org.junit.Test;

public class ElveroCardPaymentTest extends ElveroTestBase {

    @Test
    public void aDeclinedCardShowsTheMessageAndAnApprovedOneCompletesWithItsAuthCode() {
        PaymentActivity pay = toPayment(JOB_TEXT);
        payByCard();
        assertTrue(MagTekSCRA.swipeOnConnectedReader("%B4000000000000002^DOE/JANE^28121010000?",
                ";4000000000000002=28121010000000000000?", "A1B2C3D4E5F60718", "9010010B0C2D1E000001", "B00C0FFEE"));
        waitUntil("the decline", () -> dialogText().contains("Declined"));
        assertTrue(dialogText(), dialogText().contains("Message: Do not honor"));
        press(AlertDialog.BUTTON_POSITIVE);

        payByCard();
        assertTrue(MagTekSCRA.swipeOnConnectedReader("%B4111111111111111^DOE/JANE^28121010000?",
                ";4111111111111111=28121010000000000000?", "0F1E2D3C4B5A6978", "9010010B0C2D1E000002", "B00C0FFEE"));
        waitUntil("the approval", () -> dialogText().contains("Payment Successful"));
        Map<String, String> approved = gateway.getTransactions().get(1);
        assertEquals("1250", approved.get("total"));
        assertTrue(dialogText(), dialogText().contains("Auth code: " + approved.get("approval")));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the receipt question", () -> dialogText().contains("email/sms receipt"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("COMP|1250^0^0^0^" + approved.get("approval") + "^1111", awaitSent("COMP|"));
        waitUntil("the payment screen to close", () -> pay.isFinishing());
    }
}
