package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.Collections;

import org.junit.Test;

public class RoampayApprovedTest extends RoampayTestBase {

    @Test
    public void approvedSaleCompletesTheJobWithTheAuthCodeAndSendsBothReceipts() throws Exception {
        toRoampay();
        startSwipe();
        click(R.id.email_receipt);
        enter("rider@mail.example");
        swipe("1111");
        String sale = roam.awaitCall(0, "submitCcPayment", TIMEOUT);
        assertTrue(sale, sale.startsWith("submitCcPayment 12.50 card=1111 Approved auth=")
                && sale.contains(" receipt=rider@mail.example label=. Order Number is: CAB42-"));
        String auth = sale.replaceAll(".* auth=(\\w+).*", "$1");
        assertEquals(Collections.singletonList("rider@mail.example 1 12.50 " + auth), roam.getReceipts());

        press(awaitDialog("Auth-code: " + auth), AlertDialog.BUTTON_NEUTRAL);
        press(awaitDialog("email/sms receipt"), AlertDialog.BUTTON_POSITIVE);
        awaitDialog("customer's email address or mobile phone number");
        enter("5205550199");
        settle();
        String comp = awaitSent("COMP|");
        assertTrue(comp, comp.contains("^" + auth + "^1111"));
        assertEquals(auth, TranAirActionParams.CURRENT_JOB.getPaymentResult().getAuthorizationNo());
        // the app's own e-mail/SMS receipt for this job, sent once
        String receipt = fleet.awaitWebservicePost("receipt_request", TIMEOUT);
        assertTrue(receipt, receipt.contains("<email_sms>5205550199</email_sms>") && receipt.contains(auth));
        assertEquals("", TranAirActionParams.RECEIPT_ADDRESS);
    }
}
