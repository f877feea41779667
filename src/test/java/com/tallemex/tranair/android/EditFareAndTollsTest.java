package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Test;

public class EditFareAndTollsTest extends PaymentTestBase {

    @Test
    public void editedFareAndTollsShowInTheTotalsAndAreSent() {
        fleet.setConfig("edit_payment", "true");
        toPayment(null, JOB_TEXT);
        click(R.id.edit);
        go(InputActivity.class);
        assertEquals("12.50", text(R.id.pinfield));
        for (int i = 0; i < 4; i++) {
            click(R.id.arrow);
        }
        type("1875");
        click(R.id.go);
        top();
        assertEquals("$18.75", text(R.id.totalfare));
        assertEquals("$18.75", text(R.id.grandtotalfare));

        click(R.id.tolls);
        go(InputActivity.class);
        type("250");
        click(R.id.go);
        top();
        assertEquals("$2.50", text(R.id.toll));
        assertEquals("$21.25", text(R.id.grandtotalfare));

        click(R.id.cash);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("COMP|1875^250^0^0^CASH^0000", awaitSent("COMP|"));
    }
}
