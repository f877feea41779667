package com.tallemex.tranair.android;

import static org.robolectric.Shadows.shadowOf;

/** Logs on to the waiting-for-work screen, where the dispatcher's job offers arrive. */
public abstract class JobTestBase extends AppTestBase {

    /** A job text as the dispatcher sends it: pickup, drop-off and a fare of 12.50. */
    static final String JOB_TEXT = "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^1250";

    /** Home -> Log on -> PIN 1234 -> GO -> ClearActivity. */
    protected ClearActivity logOnFromHome() {
        startToHome();
        click(R.id.logon);
        go(LoginActivity.class);
        // The record of started activities is read newest first: the reset also started (before
        // the PIN screen) a CLEAR_TOP home screen that is already on top; drop it.
        forgetStarted();
        type("1234");
        click(R.id.go);
        return go(ClearActivity.class);
    }

    /** Drops the activities the app has started that no screen has been brought up for. */
    protected void forgetStarted() {
        while (shadowOf(top()).getNextStartedActivityForResult() != null) {
            // dropped
        }
    }

    /** Queues an offer on the stand-in and brings up the offer screen it leads to. */
    protected JobActivity offer(String jobNo, String text) {
        if (jobNo == null) {
            fleet.offerJob(deviceId(), text);
        } else {
            fleet.offerMultiJob(deviceId(), jobNo, text);
        }
        return go(JobActivity.class);
    }

    /** Offers a job, accepts it and brings up the active job screen. */
    protected JobAcceptActivity accepted(String jobNo, String text) {
        offer(jobNo, text);
        click(R.id.accept);
        awaitSent(jobNo == null ? "ACCPT" : "ACPTM|" + jobNo);
        return go(JobAcceptActivity.class);
    }
}
