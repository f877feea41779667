package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class BookZoneTest extends AppTestBase {

    /** InputActivity's "While you are booked in..." wait. */
    static final int BOOKING_WAIT = 3;

    @Test
    public void bookingAZoneShowsOnTheClearScreenAndAnUnknownZoneIsRefused() {
        logOnToClear();
        click(R.id.book);
        go(InputActivity.class);
        type("10");
        click(R.id.go);
        assertEquals("BOOK|10", awaitSent("BOOK|"));
        waitUntil("the booking on the clear screen", () -> top() instanceof ClearActivity
                && text(R.id.current_status).equals("Booked In 10, Position 1"));

        click(R.id.book);
        InputActivity input = go(InputActivity.class);
        type("99");
        click(R.id.go);
        assertEquals("BOOK|99", awaitSent("BOOK|"));
        waitUntil("the refusal", () -> dialog() != null
                && visibleText(dialog().getWindow().getDecorView()).contains("Invalid Zone 99"));
        // the refusal ends the wait; the keypad stays for another zone
        assertNull(shadowOf(input).getDialogById(BOOKING_WAIT));
        assertFalse(input.isFinishing());
    }
}
