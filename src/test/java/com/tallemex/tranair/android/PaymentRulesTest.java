package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.payment.PaymentMethod;

import java.math.BigDecimal;

import org.junit.Test;

/** The amounts the completion and GAC messages carry, and the split bounds. */
public class PaymentRulesTest extends PaymentTestBase {

    private static Job job(String jobNo, PaymentMethod method, String card) {
        Job job = new Job(jobNo, JOB_TEXT);
        job.setPaymentMethod(method);
        job.getPaymentResult().setCardNo(card);
        return job;
    }

    @Test
    public void completionAndGacAmountsAreWholeCentsAndTheSplitIsSent() {
        startToHome();
        Vehicle vehicle = Vehicle.getInstance();

        // cents are truncated; tolls and meter extras go as one amount
        Job cash = job("", PaymentMethod.CASH, "");
        cash.setFare(new BigDecimal("12.345"));
        cash.setToll(new BigDecimal("2.00"));
        cash.setMeterExtras(new BigDecimal("1.50"));
        cash.setSurcharge(new BigDecimal("1.50"));
        cash.setTip(new BigDecimal("2.999"));
        vehicle.complete(cash, cash.getFare(), cash.getTotal());
        assertEquals("COMP|1234^350^150^299^CASH^0000", awaitSent("COMP|"));

        // a card pays part, the rest goes on account: the card's last four, the split in cents
        Job split = job("77-1", PaymentMethod.CREDIT, "4111111111111111");
        split.setSurcharge(new BigDecimal("1.50"));
        split.getPaymentResult().setAuthorizationNo("A1");
        split.setCreditAmount(new BigDecimal("5"));
        split.setSplitPaymentMethod(PaymentMethod.ACCOUNT);
        split.setSplitVoucherNumber("4455");
        vehicle.complete(split, split.getFare(), split.getTotal());
        assertEquals("COMPM|77-1|1250^0^150^0^A1^1111", awaitSent("COMPM|"));
        assertEquals("SPLTM|77-1|900|4455", awaitSent("SPLTM|"));
        split.setSplitPaymentMethod(PaymentMethod.CASH);
        vehicle.complete(split, split.getFare(), split.getTotal());
        assertEquals("SPLTM|77-1|900|0", awaitSent("SPLTM|"));

        // a loyalty card number goes whole; comp sends no payment block
        vehicle.complete(job("", PaymentMethod.CREDIT, "8928000011112222"), new BigDecimal("12.50"), null);
        assertEquals("COMP|1250^0^0^0^^8928000011112222", awaitSent("COMP|"));
        vehicle.complete(job("", PaymentMethod.COMP, ""), new BigDecimal("12.50"), null);
        assertEquals("COMP|1250^0^0^0", awaitSent("COMP|"));

        // GAC: a fare of 12.5 (as a CMPG leaves it) is 1250 cents, not 125
        Job gac = job("", PaymentMethod.CREDIT, "");
        gac.setFare(new BigDecimal("12.5"));
        gac.setToll(new BigDecimal("0.5"));
        vehicle.gacPay(gac);
        assertEquals("COMPP|1250^50^0^0", awaitSent("COMPP|"));
    }

    @Test
    public void theCardPartOfASplitLiesBetweenTheFeeAndTheTotal() {
        Job job = new Job(JOB_TEXT);
        job.setSurcharge(new BigDecimal("1.50"));
        for (String outside : new String[] {"1.50", "14.00"}) {
            try {
                job.setCreditAmount(new BigDecimal(outside));
                fail(outside + " was taken");
            } catch (IllegalArgumentException expected) {
                assertFalse(job.hasSplit());
            }
        }
        job.setCreditAmount(new BigDecimal("13.99"));
        assertEquals(new BigDecimal("0.01"), job.getSplitAmount());
        job.setCreditAmount(BigDecimal.ZERO);
        assertFalse(job.hasSplit());
        assertEquals(new BigDecimal("14.00"), job.getCreditAmount());
    }
}
