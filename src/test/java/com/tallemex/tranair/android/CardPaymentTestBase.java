package com.tallemex.tranair.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.tallemex.tranair.TranAirSettings;

import IDTech.MSR.uniMag.uniMagReader;

import org.junit.Before;

import standin.MjmGateway;
import standin.SmartPaymentsGateway;

/**
 * Card payments on PaymentActivity: the app reads cards with the audio-jack Shuttle swipe the
 * config reply names, and pays through the card gateway stand-ins on 127.0.0.1.
 */
public abstract class CardPaymentTestBase extends AppTestBase {

    protected static SmartPaymentsGateway gateway;
    protected static MjmGateway mjm;

    @Before
    public void setUpGateways() throws Exception {
        if (gateway == null) {
            gateway = new SmartPaymentsGateway(0);
            mjm = new MjmGateway(0);
        }
        TranAirSettings.setEndpoint("secure.redfinnet.com", gateway.getBaseUrl());
        TranAirSettings.setEndpoint("secure.suregate.net", gateway.getBaseUrl());
        TranAirSettings.setEndpoint("203.0.113.10:8226", mjm.getBaseUrl());
        TranAirSettings.setEndpoint("203.0.113.20:8226", mjm.getBaseUrl());
        fleet.setConfig("swipe_type", "shuttle");
        // bluetooth on at start, so the app makes its devices at once
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        uniMagReader.reset();
    }

    /** Takes an offered $12.50 job (jobNo "" for a single job), loads and completes it: the payment screen. */
    protected PaymentActivity completedJob(String jobNo) {
        loaded(jobNo.isEmpty() ? null : jobNo, JOB_TEXT);
        click(R.id.load);
        return go(PaymentActivity.class);
    }

    /** Presses Credit, enters no tip and swipes a card with this track 2 on the Shuttle. */
    protected void swipe(String track2) {
        click(R.id.credit);
        go(TipsActivity.class);
        click(R.id.tip_enter);
        top();
        waitUntil("the swipe prompt", () -> uniMagReader.simulateSwipe((byte) 0, track2.getBytes()));
    }

    /** Waits for the gateway's answer: the first dialog after the processing one, with this title. */
    protected AlertDialog awaitDialog(String title) {
        waitUntil("dialog " + title, () -> dialog() instanceof AlertDialog && title.equals(titleOf(dialog())));
        return (AlertDialog) dialog();
    }

    /** After an approved card: OK, then the e-mail/SMS receipt prompt (null address: no receipt). */
    protected void finishApproved(AlertDialog approved, String address) {
        press(approved, AlertDialog.BUTTON_POSITIVE);
        AlertDialog receipt = awaitDialog("Receipt?");
        if (address == null) {
            press(receipt, AlertDialog.BUTTON_NEGATIVE);
            return;
        }
        press(receipt, AlertDialog.BUTTON_POSITIVE);
        AlertDialog recipient = awaitDialog("Recipient Information");
        ((EditText) shadowOf(recipient).getView()).setText(address);
        press(recipient, AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits for the e-mail/SMS receipt the app posts once dispatch has completed the job. */
    protected String awaitReceipt() {
        String[] receipt = new String[1];
        waitUntil("the receipt", () -> (receipt[0] = fleet.awaitWebservicePost("receipt_request", 50)) != null);
        return receipt[0];
    }

    protected static String titleOf(Dialog d) {
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
    }

}
