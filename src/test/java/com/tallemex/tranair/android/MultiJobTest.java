package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

public class MultiJobTest extends AppTestBase {

    @Test
    public void previousAndNextSwitchBetweenTwoJobs() {
        logOnToClear();
        JobAcceptActivity screen = accepted("1001-1", JOB_TEXT);
        offer("1002-1", "PICKUP\nJohn Roe\n5 Elm St\nTucson AZ^DROPOFF\n9 Pine Rd\nTucson AZ^900");
        click(R.id.accept);
        awaitSent("ACPTM|1002-1");
        waitUntil("the second job to be accepted", () -> top() == screen);
        screen.onWindowFocusChanged(true);
        assertEquals("1001-1", text(R.id.current_job_number));

        click(R.id.job_next);
        assertEquals("1002-1", text(R.id.current_job_number));
        assertTrue(text(R.id.jobaddresspickup), text(R.id.jobaddresspickup).startsWith("John Roe\n"));
        click(R.id.optionss);
        go(JobOptionsActivity.class);
        click(R.id.rideoptions);
        RideOptionsActivity options = go(RideOptionsActivity.class);
        ((CheckBox) options.findViewById(R.id.wheelchair)).setChecked(true);
        click(R.id.save);
        awaitSent("LOPTM|1002-1|passengers=1;attributes=WC");

        click(R.id.job_previous);
        assertEquals("1001-1", text(R.id.current_job_number));
        assertTrue(text(R.id.jobaddresspickup), text(R.id.jobaddresspickup).startsWith("Jane Doe\n"));
    }
}
