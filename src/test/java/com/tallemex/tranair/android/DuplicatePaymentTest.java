package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class DuplicatePaymentTest extends CardPaymentTestBase {

    @Test
    public void aSaleTheGatewayHasSeenAsksToForceAndTheForcedSaleIsApproved() throws Exception {
        logOnToClear();
        completedJob("");
        // the same card, fare and invoice (the driver's name) already went through once
        HttpURLConnection sale = (HttpURLConnection) new URL(gateway.getBaseUrl()
                + "/smartpayments/transact.asmx/ProcessCreditCard").openConnection();
        sale.setDoOutput(true);
        try (OutputStream out = sale.getOutputStream()) {
            out.write("TransType=Sale&CardNum=5555555555554444&ExpDate=1249&Amount=12.50&InvNum=Pat+Driver&ExtData=".getBytes());
        }
        assertEquals(200, sale.getResponseCode());

        swipe(";5555555555554444=4912101?");
        AlertDialog duplicate = awaitDialog("Duplicate Transaction");
        assertEquals("Force duplicate transaction?", messageOf(duplicate));
        press(duplicate, AlertDialog.BUTTON_POSITIVE);
        AlertDialog approved = awaitDialog("Payment Successful");
        assertEquals("<Force>T</Force>", gateway.getRequests().get(2).get("ExtData"));
        finishApproved(approved, null);
        assertEquals("^4444", awaitSent("COMP|").replaceAll(".*(\\^\\d+)$", "$1"));
    }
}
