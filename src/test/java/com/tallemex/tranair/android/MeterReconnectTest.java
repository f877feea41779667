package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.tallemex.hal.drivers.S600;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.device.hal.DeviceManager;

import org.junit.Test;

/** A Centrodyne S600 meter that drops the connection. */
public class MeterReconnectTest extends DeviceTestBase {

    /** The S600's configuration reply: byte 19 '2' sets a 32 column printer. */
    static final byte[] CONFIG = common('c', "0000000000000000000200");

    @Test
    public void aLostMeterShowsTryAgainAndTryAgainReconnects() {
        configure("Centrodyne S600&" + METER_ADDR, "", "");
        Box meter = meterBox(METER_ADDR);
        meter.answer('c', CONFIG);
        logOnToClear();
        meter.awaitFrame('G');

        meter.hangUp();
        // after a round of failed connects (about 10 s) the connector pauses and the screen asks
        waitUntil("the Try Again dialog", () -> dialog() != null
                && visibleText(dialog().getWindow().getDecorView()).contains("Bluetooth Connection Problem"));
        PerAddressDevice.renew(METER_ADDR);
        Box again = box(METER_ADDR, false);
        again.answer('c', CONFIG);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        again.awaitFrame('c');
        again.feed(common('A', "1"));
        waitUntil("the flag trip", () -> Vehicle.getInstance().getStatus() == VehicleStatus.FLAG);
        assertEquals(32, ((S600) DeviceManager.getInstance(app).getMeter()).getLineWidth());
    }
}
