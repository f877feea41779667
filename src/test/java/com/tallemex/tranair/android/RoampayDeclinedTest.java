package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.bbpos.swiper.SwiperController;
import com.tallemex.tranair.Job;

import org.junit.Test;

public class RoampayDeclinedTest extends RoampayTestBase {

    @Test
    public void declineAndBadSwipeOfferTryAgainAndBackLeavesTheFareUnpaid() throws Exception {
        RoampayActivity screen = toRoampay();
        Job job = TranAirActionParams.CURRENT_JOB;
        startSwipe();
        swipe("0002");
        press(awaitDialog("Credit Card was Declined"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Please press 'TRY AGAIN'", text(R.id.status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tryagain).getVisibility());

        int calls = roam.getCalls().size();
        click(R.id.tryagain);
        startSwipe();
        assertEquals("initiateRoamPaySession roamuser ok", roam.awaitCall(calls, "initiateRoamPaySession", TIMEOUT));
        waitUntil("the dongle to record", () -> SwiperController.simulateDecodeError(SwiperController.DecodeResult.DECODE_SWIPE_FAIL));
        assertEquals("Swipe Error \nPlease press 'TRY AGAIN'", text(R.id.status));

        click(R.id.tryagain);
        startSwipe();
        click(R.id.back);
        assertTrue(go(PaymentActivity.class) != null);
        assertEquals(1, roam.getCalls().stream().filter(c -> c.startsWith("submitCcPayment")).count());
        assertTrue(job.getPaymentResult() == null || !job.getPaymentResult().isComplete());
        assertFalse(fleet.getReceived(deviceId()).stream().anyMatch(m -> m.startsWith("COMP") || m.startsWith("EPMT")));
    }
}
