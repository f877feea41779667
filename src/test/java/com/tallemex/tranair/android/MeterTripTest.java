package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import com.tallemex.tranair.Vehicle;

import java.math.BigDecimal;

import org.junit.Test;

public class MeterTripTest extends DeviceTestBase {

    @Test
    public void hiredLoadsTheJobAndVacantPaysTheMetersFare() {
        configure("Pulsar P2030R&" + METER_ADDR, "", "");
        Box meter = meterBox(METER_ADDR);
        logOnWithAcceptedJob();
        meter.awaitFrame('G');

        PaymentActivity payment = meterTripToPayment(meter);

        assertEquals(new BigDecimal("12.50"), Vehicle.getInstance().getActiveJob().getFare());
        assertHas("payment screen", visibleText(payment.getWindow().getDecorView()), "12.50");
    }
}
