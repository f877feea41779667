package com.tallemex.tranair.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

/** Drives a driver to the payment screen: log on, a job offered, accepted, loaded and completed. */
public abstract class PaymentTestBase extends AppTestBase {

    /** Pickup, drop-off and a fare of 12.50 (1250 cents). */
    static final String JOB_TEXT = "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^1250";

    /** Home -> Log on -> PIN 1234 -> GO -> ClearActivity. */
    protected ClearActivity logOn() {
        startToHome();
        click(R.id.logon);
        awaitSent("START");
        LoginActivity login = go(LoginActivity.class);
        // onReset starts MainActivity2 (clear top) before LoginActivity, and the shadow hands out
        // the latest start first: the stale clear-top would close the log-on screens later.
        while (shadowOf(login).peekNextStartedActivityForResult() != null && MainActivity2.class.getName().equals(
                shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName())) {
            shadowOf(login).getNextStartedActivityForResult();
        }
        type("1234");
        click(R.id.go);
        awaitSent("LOGON|1234");
        return go(ClearActivity.class);
    }

    /** Offers a job, accepts, loads and brings up the active job screen with COMPLETE. */
    protected JobAcceptActivity loaded(String jobNo, String text) {
        if (jobNo == null) {
            fleet.offerJob(deviceId(), text);
        } else {
            fleet.offerMultiJob(deviceId(), jobNo, text);
        }
        go(JobActivity.class);
        click(R.id.accept);
        JobAcceptActivity job = go(JobAcceptActivity.class);
        click(R.id.load);
        waitUntil("the job to load", () -> "COMPLETE".equals(text(R.id.load)));
        return job;
    }

    /** Logs on, takes the job to its end and presses COMPLETE: the payment screen. */
    protected PaymentActivity toPayment(String jobNo, String text) {
        logOn();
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
