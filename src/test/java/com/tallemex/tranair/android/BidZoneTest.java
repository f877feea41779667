package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BidZoneTest extends AppTestBase {

    @Test
    public void bidForAZoneOnTheKeypad() {
        logOnToClear();
        click(R.id.bid);
        go(InputActivity.class);
        type("20");
        click(R.id.go);
        assertEquals("BID|20", awaitSent("BID|"));
        waitUntil("the bid's booking on the clear screen", () -> top() instanceof ClearActivity
                && text(R.id.current_status).equals("Booked In 20, Position 1"));
    }
}
