package com.tallemex.tranair.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.Vehicle;

import org.junit.Test;

public class JobNoShowTest extends AppTestBase {

    @Test
    public void callOutAndNoShowFromTheJobOptions() {
        logOnToClear();
        JobAcceptActivity job = accepted(null, JOB_TEXT);
        click(R.id.optionss);
        go(JobOptionsActivity.class);
        assertTrue(text(R.id.current_status), text(R.id.current_status).contains("100 Main St"));
        click(R.id.callout);
        awaitSent("CALL");
        assertTrue(top() == job);

        click(R.id.optionss);
        go(JobOptionsActivity.class);
        click(R.id.noshow);
        top();
        awaitSent("NOSHO");
        waitUntil("the server's NOSHO to close the job", job::isFinishing);
        assertTrue(top() instanceof ClearActivity);
        assertNull(Vehicle.getInstance().getJob());
    }
}
