package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;

import org.junit.Test;

public class JobLoadCompleteTest extends AppTestBase {

    @Test
    public void loadSendsTheOdometerAndCompleteLeadsToPayment() {
        logOnToClear();
        accepted(null, JOB_TEXT);
        TranAirSettings.setOdometer(1234.56f);
        click(R.id.load);
        awaitSent("LOAD");
        awaitSent("BMILE|12346");
        waitUntil("the button to read COMPLETE", () -> "COMPLETE".equals(text(R.id.load)));
        assertEquals(JobStatus.LOADED, Vehicle.getInstance().getJob().getStatus());

        click(R.id.load);
        go(PaymentActivity.class);
        awaitSent("EMILE|12346");
        assertEquals(JobStatus.PAYMENT, TranAirActionParams.CURRENT_JOB.getStatus());
        assertEquals("12.50", TranAirActionParams.CURRENT_JOB.getFare().toPlainString());
    }
}
