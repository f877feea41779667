package com.tallemex.tranair.android;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bbpos.swiper.SwiperController;
import com.tallemex.tranair.TranAirSettings;

import org.junit.After;
import org.junit.Before;

import standin.RoamPayServer;

/**
 * ROAMpay card payments: processor roampay in the fleet's config reply, the BBPOS dongle plugged
 * in, and the ROAMpay provisioning service and gateway stand-in on 127.0.0.1.
 */
public abstract class RoampayTestBase extends AppTestBase {

    /** A job with a $12.50 fare. */

    protected static RoamPayServer roam;

    @Before
    public void setUpRoamPay() throws Exception {
        if (roam == null) {
            roam = new RoamPayServer(0);
        }
        TranAirSettings.setEndpoint("provisioning.example", roam.getBaseUrl());
        fleet.setConfig("processor", "roampay");
        fleet.setConfig("CC_config/username", RoamPayServer.USER);
        fleet.setConfig("CC_config/password", RoamPayServer.PASSWORD);
        fleet.setConfig("authcode", RoamPayServer.ACTIVATION_CODE);
        SwiperController.reset();
        SwiperController.setDevicePresent(true);
    }

    @After
    public void unplugDongle() {
        SwiperController.reset();
    }

    /** Logs on, takes the offered job, loads and completes it, pays by Credit with no tip: the ROAMpay screen. */
    protected RoampayActivity toRoampay() {
        logOnToClear();
        loaded(null, JOB_TEXT);
        click(R.id.load);
        go(PaymentActivity.class);
        click(R.id.credit);
        go(TipsActivity.class);
        click(R.id.tip_enter);
        return go(RoampayActivity.class);
    }

    /** Waits for the login's swipe prompt and presses OK: the dongle then waits for a card. */
    protected void startSwipe() {
        press(awaitDialog("Press OK and then swipe the card"), AlertDialog.BUTTON_NEUTRAL);
    }

    /** Swipes a card (BBPOS format 7) whose number ends in last4. */
    protected void swipe(String last4) {
        waitUntil("the dongle to record", () -> SwiperController.simulateSwipe("0123456789ABCDEF0123456789ABCDEF",
                "FFFF9876543210E00001", "7", "400000XXXXXX" + last4, "DOE/JANE", "2812", ";400000******" + last4));
    }

    /** Waits for an alert dialog whose message contains the text. */
    protected AlertDialog awaitDialog(String text) {
        waitUntil("a dialog with " + text, () -> dialog() instanceof AlertDialog && messageOf(dialog()).contains(text));
        return (AlertDialog) dialog();
    }

    /** Types the text into the showing dialog's entry field and presses its positive button. */
    protected static void enter(String text) {
        AlertDialog d = (AlertDialog) dialog();
        assertNotNull("no dialog showing", d);
        editText(d.getWindow().getDecorView()).setText(text);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
