package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoonToClearTest extends AppTestBase {


    @Test
    public void soonToClearDuringALoadedJobSendsTheZone() {
        logOnToClear();
        fleet.sendStart(deviceId(), "P|" + JOB_TEXT);
        assertEquals("SOON|20", soonToClear("20"));

        fleet.queue(deviceId(), "STARTM|J7-1|B|" + JOB_TEXT);
        assertEquals("SOONM|J7-1|10", soonToClear("10"));
    }

    /** From the loaded job's screen: Options, Soon to clear, the zone, GO. */
    private String soonToClear(String zone) {
        go(JobAcceptActivity.class);
        click(R.id.optionss);
        go(JobOptionsActivity.class);
        click(R.id.soontoclear);
        go(InputActivity.class);
        type(zone);
        click(R.id.go);
        return awaitSent("SOON");
    }
}
