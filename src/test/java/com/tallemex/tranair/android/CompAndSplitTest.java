package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.tallemex.tranair.Job;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CompAndSplitTest extends PaymentTestBase {

    @Test
    public void compChargesNothingAndSplitTakesTheFeeAndBoundsTheCardAmount() {
        fleet.setConfig("split-payment", "true");
        fleet.setConfig("CC_config/fee", "1.50");
        PaymentActivity pay = toPayment(null, JOB_TEXT);
        click(R.id.comp);
        assertTrue(dialogText(), dialogText().contains("Charge the passenger $0.00"));
        press(AlertDialog.BUTTON_POSITIVE);
        awaitSent("EPMT|5");
        press(AlertDialog.BUTTON_NEGATIVE);
        // comp sends the amounts with no payment block
        assertEquals("COMP|1250^0^0^0", awaitSent("COMP|"));
        waitUntil("the payment screen to close", () -> pay.isFinishing());

        // split: the voucher fee goes on, the card amount must lie within fee + 0.01 and total - 0.01
        loaded("77-1", JOB_TEXT);
        click(R.id.load);
        go(PaymentActivity.class);
        assertEquals(View.VISIBLE, top().findViewById(R.id.split_button_layout).getVisibility());
        click(R.id.split);
        assertTrue(dialogText(), dialogText().contains("$1.50 credit card voucher fee"));
        press(AlertDialog.BUTTON_POSITIVE);
        Job job = TranAirActionParams.CURRENT_JOB;
        assertEquals(new BigDecimal("14.00"), job.getTotal());
        go(InputActivity.class);
        type("150");
        click(R.id.go);
        assertEquals("Minimum 1.51", ShadowToast.getTextOfLatestToast());
        click(R.id.arrow);
        type("1400");
        click(R.id.go);
        assertEquals("Maximum 13.99", ShadowToast.getTextOfLatestToast());
        assertTrue(!job.hasSplit() && !top().isFinishing());

        // a card amount within the bounds goes to the swipe, which this vehicle has none of
        for (int i = 0; i < 6; i++) {
            click(R.id.arrow);
        }
        type("900");
        click(R.id.go);
        settle();
        assertEquals("Swipe not configured in TranAir settings.", ShadowToast.getTextOfLatestToast());
    }
}
