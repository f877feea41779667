package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

import org.junit.Test;

public class CashPaymentTest extends PaymentTestBase {

    @Test
    public void cashSendsTheTotalAndEndsTheJob() {
        PaymentActivity pay = toPayment(null, JOB_TEXT);
        assertEquals("$12.50", text(R.id.totalfare));
        assertEquals("$12.50", text(R.id.grandtotalfare));
        click(R.id.cash);
        awaitSent("EPMT|1");
        assertTrue(dialogText(), dialogText().contains("email/sms receipt"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("COMP|1250^0^0^0^CASH^0000", awaitSent("COMP|"));
        waitUntil("the payment screen to close", () -> pay.isFinishing());
        waitUntil("the vehicle to clear", () -> Vehicle.getInstance().getStatus() == VehicleStatus.CLEAR);
        assertNull(Vehicle.getInstance().getJob());
    }
}
