package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.Map;

import org.junit.Test;

public class RedFinPaymentTest extends CardPaymentTestBase {

    @Test
    public void aDeclinedCardLeavesTheJobOpenAndAnApprovedOneCompletesIt() {
        logOnToClear();
        PaymentActivity payment = completedJob("");

        swipe(";4111111111111112=4912101?");
        AlertDialog declined = awaitDialog("Payment NOT completed");
        assertEquals("Invalid Card Number", messageOf(declined));
        press(declined, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(payment.isFinishing());
        assertFalse(fleet.getReceived(deviceId()).stream().anyMatch(s -> s.startsWith("COMP")));

        swipe(";4111111111111111=4912101?");
        AlertDialog approved = awaitDialog("Payment Successful");
        Map<String, String> sale = gateway.getRequests().get(1);
        assertEquals("/smartpayments/transact.asmx/ProcessCreditCard", sale.get("path"));
        assertEquals("Sale 4111111111111111 1249 12.50", sale.get("TransType") + " " + sale.get("CardNum") + " "
                + sale.get("ExpDate") + " " + sale.get("Amount"));
        assertTrue(messageOf(approved), messageOf(approved).matches("Transaction: 70002\nAuth code: \\d{6}"));
        String auth = messageOf(approved).substring(messageOf(approved).length() - 6);
        finishApproved(approved, "rider@example.com");
        assertEquals("COMP|1250^0^0^0^" + auth + "^1111", awaitSent("COMP|"));
        String receipt = awaitReceipt();
        assertTrue(receipt, receipt.contains("<auth_code>" + auth + "</auth_code><last_four>1111</last_four>"));
    }
}
