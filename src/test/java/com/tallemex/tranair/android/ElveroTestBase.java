package com.tallemex.tranair.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Before;

import standin.ElveRoGateway;

/**
 * Runs the app with ElveRo as the fleet's card processor, against the ElveRo gateway stand-in
 * (one per test class), with the integration key the gateway was started with.
 */
public abstract class ElveroTestBase extends AppTestBase {

    /** The phone's IMEI, which the app sends as the device serial number. */
    static final String IMEI = "356938035643809";

    /** Pickup, drop-off and a fare of 12.50 (1250 cents). */

    protected static ElveRoGateway gateway;

    @Before
    public void setUpGateway() throws Exception {
        if (gateway == null) {
            gateway = new ElveRoGateway(0);
            gateway.addUser("fleetuser", "fleetpass");
        }
        TranAirSettings.setEndpoint("backend.example:8080", gateway.getBaseUrl());
        // no stand-in serves the MagTek configuration service: a 404 makes the reader use its own settings
        TranAirSettings.setEndpoint("deviceconfig.magensa.net", gateway.getBaseUrl());
        TranAirSettings.setElveRoIntegrationKey(gateway.getIntegrationKey());
        fleet.setConfig("processor", "elvero");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** Home (ElveRo set up) -> Log on -> PIN 1234 -> GO -> ClearActivity. */
    @Override
    protected ClearActivity logOnToClear() {
        startToHome();
        waitUntil("ElveRo set up", () -> !TranAirSettings.getElveRoTerminalId().isEmpty());
        return logOn();
    }

    /** Logs on, takes an offered job through accept and load, and presses COMPLETE. */
    protected PaymentActivity toPayment(String text) {
        logOnToClear();
        return nextJobToPayment(text);
    }

    /** From the waiting-for-work screen: a job offered, accepted, loaded and completed. */
    protected PaymentActivity nextJobToPayment(String text) {
        loaded(null, text);
        click(R.id.load);
        return go(PaymentActivity.class);
    }

    /** Credit, no tip: the payment screen waits for the MagTek reader's swipe. */
    protected void payByCard() {
        click(R.id.credit);
        go(TipsActivity.class);
        click(R.id.tip_enter);
        top();
        waitUntil("the swipe prompt", () -> dialogText().contains("Ready for card swipe"));
    }
}
