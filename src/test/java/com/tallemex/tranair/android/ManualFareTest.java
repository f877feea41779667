package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import com.tallemex.tranair.Vehicle;

import org.junit.Test;

public class ManualFareTest extends PaymentTestBase {

    @Test
    public void manualFareFromTheClearScreenIsPaidAndCompletedAsMcomp() {
        logOnToClear();
        click(R.id.payment);
        press(AlertDialog.BUTTON_POSITIVE);
        go(InputActivity.class);
        type("2000");
        click(R.id.go);
        PaymentActivity pay = go(PaymentActivity.class);
        assertEquals("$20.00", text(R.id.grandtotalfare));
        click(R.id.cash);
        assertEquals("MPMT|1", awaitSent("MPMT|"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("MCOMP|2000^0^0^0^CASH^0000", awaitSent("MCOMP|"));
        waitUntil("the payment screen to close", () -> pay.isFinishing());
        assertNull(Vehicle.getInstance().getJob());
    }
}
