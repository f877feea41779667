package com.tallemex.tranair.android;

import org.junit.Test;

/**
 * A meter and a Blue Bamboo P25 printer with card reader at two addresses: the receipt and the
 * card request reach the printer's own socket while the meter runs the trip on its own.
 */
public class BlueBambooTest extends DeviceTestBase {

    @Test
    public void theP25PrintsTheReceiptAndReadsTheCardWhileTheMeterRunsTheTrip() throws Exception {
        configure("Pulsar P2030R (timed print)&" + METER_ADDR, "Blue Bamboo P25&" + PRINTER_ADDR,
                "Blue Bamboo P25&" + PRINTER_ADDR);
        startGateway();
        Box meter = meterBox(METER_ADDR);
        Box printer = box(PRINTER_ADDR, true);
        String track = TRACK2;
        printer.answer('H', fenriNo('H', "2" + String.format("%04d", track.length()) + track));
        logOnWithAcceptedJob();
        meter.awaitFrame('G');

        meterTripToPayment(meter);
        payByCard();
        waitUntil("the pre-auth receipt on the P25", () -> printer.printed().contains("$12.50"));
        printer.awaitFrame('H');

        String post = awaitGatewayPost();
        assertHas("the card payment", post, "CardNum=4111111111111111&ExpDate=1225&MagData=" + TRACK2 + "&");
    }

    /** A FenriNo frame as the printer sends it (no bytes here need escaping). */
    static byte[] fenriNo(char type, String data) {
        byte[] d = data.getBytes();
        byte[] f = new byte[d.length + 10];
        f[0] = (byte) 0xC0;
        f[1] = (byte) type;
        f[2] = '0';
        System.arraycopy(String.format("%04d", d.length).getBytes(), 0, f, 3, 4);
        System.arraycopy(d, 0, f, 7, d.length);
        for (int i = 0; i < d.length; i++) {
            f[f.length - 3 + i % 2] ^= d[i];
        }
        f[f.length - 1] = (byte) 0xC1;
        return f;
    }
}
