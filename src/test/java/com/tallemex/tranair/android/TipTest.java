package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.math.BigDecimal;

import org.junit.Test;

public class TipTest extends PaymentTestBase {

    @Test
    public void percentAndTypedTipsChangeTheTotalWithinTheLimits() {
        PaymentActivity pay = toPayment(null, JOB_TEXT);
        click(R.id.account);
        TipsActivity tips = go(TipsActivity.class);
        click(R.id.tip1);
        // 15 % of 12.50 is 1.875, rounded half up
        assertEquals("$1.88", text(R.id.tip));
        assertEquals("$14.38", text(R.id.grandtotalfare));
        // a digit typed after a percent button shifts into the amount shown
        type("5");
        assertEquals("$18.85", text(R.id.tip));

        click(R.id.tip_clear);
        type("100001");
        assertEquals("$1000.01", text(R.id.tip));
        click(R.id.tip_enter);
        assertTrue(dialogText(), dialogText().contains("exceeds the maximum allowed tip ($1000.00)"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!tips.isFinishing());

        click(R.id.tip_clear);
        type("400");
        assertEquals("$16.50", text(R.id.grandtotalfare));
        click(R.id.tip_enter);
        assertTrue(dialogText(), dialogText().contains("Unusually large tip (>25%)"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!tips.isFinishing());
        click(R.id.tip_enter);
        go(InputActivity.class);
        assertEquals(new BigDecimal("4.00"), TranAirActionParams.CURRENT_JOB.getTip());
        assertEquals("$4.00", ((android.widget.TextView) pay.findViewById(R.id.tip_text)).getText().toString());
        assertEquals("$16.50", ((android.widget.TextView) pay.findViewById(R.id.grandtotalfare)).getText().toString());
    }
}
