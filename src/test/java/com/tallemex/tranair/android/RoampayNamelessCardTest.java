package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;

import com.bbpos.swiper.SwiperController;

import org.junit.Test;

public class RoampayNamelessCardTest extends RoampayTestBase {

    @Test
    public void aCardWithoutAHolderNameIsCharged() throws Exception {
        toRoampay();
        startSwipe();
        waitUntil("the dongle to record", () -> SwiperController.simulateSwipe("0123456789ABCDEF0123456789ABCDEF",
                "FFFF9876543210E00001", "7", "400000XXXXXX2222", "", "2812", ";400000******2222"));
        String sale = roam.awaitCall(0, "submitCcPayment", TIMEOUT);
        assertTrue(sale, sale != null && sale.startsWith("submitCcPayment 12.50 card=2222 Approved"));
    }
}
