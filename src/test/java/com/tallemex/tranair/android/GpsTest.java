package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;

public class GpsTest extends AppTestBase {

    private void moveTo(double lat, double lng, int minute) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis() + minute * 60000L);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + minute * 60000L) * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    @Test
    public void sendsDistanceUpdatesAfter500mAndAnUpdateOnEachStatusChange() {
        startToHome();
        logOn("1234");

        moveTo(32.21, -110.93, 1);
        awaitSent("GPS|N 32.21,W 110.93,0,270,Z,10");
        moveTo(32.211, -110.93, 2); // the first two fixes count no distance
        moveTo(32.216, -110.93, 3);
        assertEquals("GPS|N 32.216,W 110.93,0,0,D,10", awaitSent("GPS|N 32.216,W 110.93,0,0,D"));
        assertEquals("one distance update", 1, fleet.getReceived(deviceId()).stream().filter(m -> m.contains(",D,")).count());

        click(R.id.busy);
        awaitSent("BUSY");
        assertEquals("GPS|N 32.216,W 110.93,0,0,K,10", awaitSent("GPS|N 32.216,W 110.93,0,0,K"));
    }
}
