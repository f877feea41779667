package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ZoneListTest extends AppTestBase {

    @Test
    public void zoneListShowsTheServersRowsRefreshesAndBidsForAZoneWithTrips() {
        logOnToClear();
        click(R.id.zones);
        ZonesActivity zones = go(ZonesActivity.class);
        later(100);
        awaitSent("ZONEA");
        ListView list = (ListView) zones.findViewById(R.id.zonesListView);
        waitUntil("the zone rows", () -> shown(list).equals("10 2 0|20 0 0|"));

        fleet.addZone("30", 1, 32.25, -110.95, 32.30, -110.95, 32.30, -110.90);
        later(45000);
        awaitSent("ZONEA");
        waitUntil("the refreshed rows", () -> shown(list).equals("10 2 0|20 0 0|30 1 0|"));

        list.performItemClick(null, 1, 1);
        assertEquals("Pick a zone with a trip", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("BID|10", awaitSent("BID|"));
        waitUntil("the bid's booking on the clear screen", () -> top() instanceof ClearActivity
                && text(R.id.current_status).equals("Booked In 10, Position 1"));
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows the list shows, as "zone trips vehicles|...". */
    private static String shown(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(visibleText(list.getChildAt(i)).trim().replace('\n', ' ')).append('|');
        }
        return out.toString();
    }
}
