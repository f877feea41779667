package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.tallemex.tranair.Vehicle;

import org.junit.Test;

public class JobCancelTest extends AppTestBase {

    @Test
    public void dispatcherCancelRemovesTheJobAndWarnsTheDriver() {
        logOnToClear();
        JobAcceptActivity screen = accepted("2001-1", JOB_TEXT);
        fleet.cancelJob(deviceId(), "2001-1");
        waitUntil("the job to go", () -> Vehicle.getInstance().getJob() == null);
        waitUntil("the cancel warning", () -> dialog() instanceof AlertDialog);
        AlertDialog warning = (AlertDialog) dialog();
        assertTrue(shadowOf(warning).getTitle().toString(),
                shadowOf(warning).getTitle().toString().contains("Job 2001-1 has been cancelled"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(top() instanceof ClearActivity);
    }
}
