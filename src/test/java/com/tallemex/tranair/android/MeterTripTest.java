package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import com.tallemex.tranair.Vehicle;

import java.math.BigDecimal;

import org.junit.Test;

public class MeterTripTest extends DeviceTestBase {

    @Test
    public void hiredLoadsTheJobAndVacantPaysTheMetersFare() {
        configure("Pulsar P2030R&" + METER_ADDR, "", "");
        Box meter = box(METER_ADDR, false);
        meter.answer('D', common('K', "00001250" + "00000100" + "0050" + "00001300" + "00000042"));
        logOnWithAcceptedJob();
        meter.awaitFrame('G');

        meter.feed(common('A', "1"));
        awaitSent("LOAD");
        meter.feed(common('A', "0"));
        meter.awaitFrame('D');
        PaymentActivity payment = go(PaymentActivity.class);

        assertEquals(new BigDecimal("12.50"), Vehicle.getInstance().getActiveJob().getFare());
        assertHas("payment screen", visibleText(payment.getWindow().getDecorView()), "12.50");
    }
}
