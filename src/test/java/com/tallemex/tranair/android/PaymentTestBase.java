package com.tallemex.tranair.android;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;

/** Drives a driver to the payment screen: log on, a job offered, accepted, loaded and completed. */
public abstract class PaymentTestBase extends AppTestBase {

    /** Logs on, takes the job to its end and presses COMPLETE: the payment screen. */
    protected PaymentActivity toPayment(String jobNo, String text) {
        logOnToClear();
        loaded(jobNo, text);
        click(R.id.load);
        return go(PaymentActivity.class);
    }

    /** Clicks a button of the showing alert dialog. */
    protected static void press(int which) {
        Dialog d = dialog();
        assertNotNull("no dialog showing", d);
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** The message of the showing alert dialog, or "" when none shows. */
    protected static String dialogText() {
        Dialog d = dialog();
        if (d == null) {
            return "";
        }
        return visibleText(d.getWindow().getDecorView());
    }
}
