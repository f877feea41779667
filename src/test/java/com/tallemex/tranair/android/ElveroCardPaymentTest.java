package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;

import IDTech.MSR.uniMag.uniMagReader;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** A card read by the HAL swipe (an ID TECH Shuttle) goes to ElveRo as a non-encrypted swipe. */
public class ElveroCardPaymentTest extends ElveroTestBase {

    @Before
    public void useTheShuttleSwipe() {
        fleet.setConfig("swipe_type", "shuttle");
        // with bluetooth on, the app makes its devices (the swipe among them) at start
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void aDeclinedCardShowsTheMessageAndAnApprovedOneCompletesWithItsAuthCode() {
        PaymentActivity pay = toPayment(JOB_TEXT);
        payByCard();
        assertTrue(uniMagReader.simulateSwipe((byte) 0, ";4000000000000002=2812101123456789?".getBytes()));
        waitUntil("the decline", () -> dialogText().contains("Declined"));
        assertTrue(dialogText(), dialogText().contains("Message: Do not honor"));
        press(AlertDialog.BUTTON_POSITIVE);

        payByCard();
        assertTrue(uniMagReader.simulateSwipe((byte) 0, ";4111111111111111=2812101123456789?".getBytes()));
        waitUntil("the approval", () -> dialogText().contains("Payment Successful"));
        Map<String, String> approved = gateway.getTransactions().get(1);
        assertEquals("1", approved.get("transactiontype"));
        assertEquals("4111111111111111", approved.get("cc"));
        assertEquals("1250", approved.get("total"));
        assertTrue(dialogText(), dialogText().contains("Auth code: " + approved.get("approval")));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the receipt question", () -> dialogText().contains("email/sms receipt"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("COMP|1250^0^0^0^" + approved.get("approval") + "^1111", awaitSent("COMP|"));
        waitUntil("the payment screen to close", () -> pay.isFinishing());
    }
}
