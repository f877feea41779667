package com.tallemex.tranair.android;

import org.junit.Test;

/** A Centrodyne S620 box: meter, receipt printer and card reader at one address. */
public class MeterBoxPaymentTest extends DeviceTestBase {

    @Test
    public void theBoxPrintsTheReceiptAndItsCardReachesThePayment() throws Exception {
        String box = "Centrodyne S620&" + METER_ADDR;
        configure(box, box, box);
        startGateway();
        Box meter = meterBox(METER_ADDR);
        // the meter's configuration: byte 19 '1' sets a 24 column printer
        meter.answer('c', common('c', "0000000000000000000100"));
        logOnWithAcceptedJob();
        meter.awaitFrame('G');

        meterTripToPayment(meter);
        payByCard();
        awaitSwipePrompt();
        meter.feed(cardFrame("4111111111111111", "2512101123456789"));

        String post = awaitGatewayPost();
        assertHas("the card payment", post, "CardNum=4111111111111111&ExpDate=1225&MagData=" + TRACK2 + "&");
        waitUntil("the pre-auth receipt on the box", () -> meter.printed().contains("$12.50"));
    }
}
