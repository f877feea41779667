package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.device.hal.ReceiptFormatterFactory;
import com.tallemex.tranair.payment.PaymentMethod;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printed receipt, formatted as PaymentActivity has it formatted for the printer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptLayoutTest {

    private static final int WIDTH = 32;

    @Before
    public void setUp() {
        TranAirSettings.setUnitId("CAB42");
        Vehicle.getInstance(null, "device", "CAB42");
    }

    /** A job of the offer text: fare 12.50, toll 2.00, tip 1.50, paid by the method. */
    private static Job job(PaymentMethod method, String card) {
        Job job = new Job("1234-5", PaymentTestBase.JOB_TEXT);
        job.setToll(new BigDecimal("2.00"));
        job.setTip(new BigDecimal("1.50"));
        job.setPaymentMethod(method);
        job.getPaymentResult().setCardNo(card);
        job.getPaymentResult().setAuthorizationNo("AUTH9");
        job.setVoucherNo("778899");
        return job;
    }

    private static String receipt(ReceiptType type, Job job, int width, boolean duplicate) {
        return ReceiptFormatterFactory.getReceiptFormatter(TranAirSettings.getReceiptFormatter())
                .formatReceipt(type, new ReceiptInfo(job), width, duplicate);
    }

    /** Two texts as one printer row, the second flush right. */
    private static String row(String left, String right) {
        StringBuilder sb = new StringBuilder(left);
        while (sb.length() + right.length() < WIDTH) {
            sb.append(' ');
        }
        return sb.append(right).toString();
    }

    @Test
    public void eachPaymentTypeHasItsBlockUnderTheAmounts() {
        String cash = receipt(ReceiptType.CUSTOMER, job(PaymentMethod.CASH, ""), WIDTH, false);
        for (String line : new String[] {row("Trip:", "1234-5"), row("Fare:", "$12.50"), row("Toll:", "$2.00"),
                row("Subtotal:", "$14.50"), row("Tip:", "$1.50"), row("Total:", "$16.00"), "Cash\n", "Customer Copy\n"}) {
            assertTrue(line + " in\n" + cash, cash.contains(line));
        }
        assertFalse(cash.contains("Extras:") || cash.contains("Voucher:") || cash.contains("REPRINTED"));

        assertTrue(receipt(ReceiptType.MERCHANT, job(PaymentMethod.COMP, ""), WIDTH, true)
                .matches("(?s).*REPRINTED.*Comp/Free\n.*Merchant Copy\n.*"));
        assertTrue(receipt(ReceiptType.CUSTOMER, job(PaymentMethod.ACCOUNT, ""), WIDTH, false)
                .contains(row("Acct", "778899")));
        String loyalty = receipt(ReceiptType.CUSTOMER, job(PaymentMethod.LOYALTY, "6368000011112222"), WIDTH, false);
        assertTrue(loyalty, loyalty.contains(row("LOYALTY", "2222")) && loyalty.contains(row("Auth:", "AUTH9")));
        assertTrue(receipt(ReceiptType.CUSTOMER, job(PaymentMethod.CREDIT, ""), WIDTH, false).contains("Not Paid\n"));
    }

    @Test
    public void aSplitCardShowsTheBalanceAndThePreAuthCopyLeavesTipAndTotalBlank() {
        Job split = job(PaymentMethod.CREDIT, "4111111111111111");
        split.setCreditAmount(new BigDecimal("10.00"));
        split.setSplitPaymentMethod(PaymentMethod.ACCOUNT);
        split.setSplitVoucherNumber("4455");
        String card = receipt(ReceiptType.CUSTOMER, split, WIDTH, false);
        for (String line : new String[] {row("Amount on card:", "$10.00"), row("VISA", "1111"),
                row("Balance on account:", "$6.00"), row("Acct", "4455")}) {
            assertTrue(line + " in\n" + card, card.contains(line));
        }
        split.setSplitPaymentMethod(PaymentMethod.CASH);
        assertTrue(receipt(ReceiptType.CUSTOMER, split, WIDTH, false).contains(row("Balance in cash:", "$6.00")));
        // a pair too long for the row goes left on one row and right on the next
        assertTrue(receipt(ReceiptType.CUSTOMER, split, 20, false).contains("Balance in cash:\n               $6.00"));

        String preAuth = receipt(ReceiptType.PRE_AUTH, split, WIDTH, false);
        assertTrue(preAuth, preAuth.contains(row("Amount on card:", "$10.00")) && preAuth.contains("Not Proof of Sale!"));
        split.clearSplit();
        preAuth = receipt(ReceiptType.PRE_AUTH, split, WIDTH, false);
        assertTrue(preAuth, preAuth.contains(row("Tip:", "_______")) && preAuth.contains(row("Total:", "_______"))
                && preAuth.contains("X" + "_______________________________"));
        assertFalse(preAuth.contains("Customer Copy") || preAuth.contains("$16.00"));
        assertEquals(-1, preAuth.indexOf("VISA"));
    }
}
