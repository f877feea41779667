package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ZoneMembershipTest extends AppTestBase {

    @Test
    public void aPositionInADownloadedZoneIsReportedAndAChangeOfZoneSendsAZUpdate() {
        logOnToClear();
        moveTo(32.22, -110.93);
        String gps = awaitSent("GPS|N 32");
        assertTrue(gps, gps.startsWith("GPS|N 32.22,W 110.93,"));
        assertEquals("Z,10", tail(gps));
        moveTo(32.23, -110.87);
        assertEquals("Z,20", tail(awaitSent("GPS|N 32")));
        click(R.id.gps_status);
        assertEquals("K,20", tail(awaitSent("GPS|N 32")));
    }

    private int fixes;

    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // fixes 31 s apart: the app asks for one every 30 s at most
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(31L * ++fixes));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static String tail(String gps) {
        String[] f = gps.split(",");
        return f[f.length - 2] + "," + f[f.length - 1];
    }
}
