package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.tallemex.tranair.Vehicle;

import org.junit.Test;

public class GacPaymentTest extends PaymentTestBase {

    static final String GAC_TEXT = "GRAB-A-CAB\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^1250";

    @Test
    public void cmpgFromTheServerFillsTheAmountsAndCompletes() {
        logOnToClear();
        JobAcceptActivity active = loaded(null, GAC_TEXT);
        click(R.id.load);
        go(InputActivity.class);
        type("150");
        click(R.id.go);
        assertEquals("COMPP|1250^150^0^0", awaitSent("COMPP|"));

        fleet.sendCmpg(deviceId(), "1250^150^0^200^AUTH77^4242");
        waitUntil("the NexTaxi notice", () -> dialogText().contains("pay through NexTaxi"));
        press(AlertDialog.BUTTON_POSITIVE);
        top();
        waitUntil("the payment summary", () -> dialogText().contains("NexTaxi payment was successful"));
        String summary = dialogText();
        assertTrue(summary, summary.contains("Tip:       $2") && summary.contains("TOTAL:     $16")
                && summary.contains("AUTH77"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("COMP|1250^150^0^200^AUTH77^4242", awaitSent("COMP|"));
        waitUntil("the job to end", () -> Vehicle.getInstance().getJob() == null);
        assertNull(Vehicle.getInstance().getJob());
        assertTrue(active != null);
    }
}
