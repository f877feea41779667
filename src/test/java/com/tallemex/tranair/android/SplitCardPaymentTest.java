package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import IDTech.MSR.uniMag.uniMagReader;

import java.util.Map;

import org.junit.Test;

public class SplitCardPaymentTest extends CardPaymentTestBase {

    @Test
    public void theCardPaysItsPartAndTheVoucherTheRest() {
        fleet.setConfig("split-payment", "true");
        fleet.setConfig("CC_config/fee", "1.50");
        logOnToClear();
        completedJob("77-1");

        click(R.id.split);
        press(AlertDialog.BUTTON_POSITIVE);
        go(InputActivity.class);
        type("900");
        click(R.id.go);
        settle();
        waitUntil("the swipe prompt", () -> uniMagReader.simulateSwipe((byte) 0, ";4111111111111111=4912101?".getBytes()));
        press(awaitDialog("Payment Successful"), AlertDialog.BUTTON_POSITIVE);
        Map<String, String> sale = gateway.getRequests().get(0);
        assertEquals("9.00", sale.get("Amount"));

        waitUntil("the question for the rest", () -> dialogText().contains("How will the difference of $5.00 be collected?"));
        press(AlertDialog.BUTTON_POSITIVE);
        go(TipsActivity.class);
        click(R.id.tip_enter);
        go(InputActivity.class);
        type("4455");
        click(R.id.go);
        settle();
        // the voucher's part goes with its number; the completion carries the card's auth and last four
        assertEquals("SPLTM|77-1|500|4455", awaitSent("SPLTM|"));
        assertTrue(awaitSent("COMPM|77-1|").endsWith("^1111"));
    }
}
