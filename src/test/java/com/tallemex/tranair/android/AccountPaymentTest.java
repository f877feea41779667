package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.tallemex.tranair.payment.PaymentMethod;

import org.junit.Test;

public class AccountPaymentTest extends PaymentTestBase {

    @Test
    public void accountSendsTheVoucherCompletesAndMailsTheReceipt() {
        PaymentActivity pay = toPayment("1234-5", JOB_TEXT);
        click(R.id.account);
        go(TipsActivity.class);
        click(R.id.tip_enter);
        go(InputActivity.class);
        type("778899");
        click(R.id.go);
        assertEquals("EACTM|1234-5|778899", awaitSent("EACTM|"));
        assertEquals("EPMTM|1234-5|2", awaitSent("EPMTM|"));
        top();
        assertEquals(PaymentMethod.ACCOUNT, TranAirActionParams.CURRENT_JOB.getPaymentMethod());

        assertTrue(dialogText(), dialogText().contains("email/sms receipt"));
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("rider@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("COMPM|1234-5|1250^0^0^0^^0000", awaitSent("COMPM|"));
        waitUntil("the payment screen to close", () -> pay.isFinishing());

        String receipt = fleet.awaitWebservicePost("receipt_request", TIMEOUT);
        assertNotNull(receipt);
        for (String part : new String[] {"<email_sms>rider@example.com</email_sms>", "<job_number>1234-5</job_number>",
                "<fare>12.50</fare>", "<total>12.50</total>", "<auth_code>778899</auth_code>"}) {
            assertTrue(receipt, receipt.contains(part));
        }
    }
}
