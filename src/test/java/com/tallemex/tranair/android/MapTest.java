package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

import org.junit.Test;

public class MapTest extends AppTestBase {

    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static void assertCentre(int latE6, int lngE6, MapView mapView) {
        GeoPoint centre = mapView.getMapCenter();
        assertEquals(latE6, centre.getLatitudeE6());
        assertEquals(lngE6, centre.getLongitudeE6());
    }

    @Test
    public void theMapFollowsTheVehicleAndKeepsTheWaitingForWorkButtons() {
        logOnToClear();
        moveTo(32.21875, -110.9375);
        click(R.id.map);
        ClearMapActivity map = go(ClearMapActivity.class);
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        assertCentre(32218750, -110937500, mapView);

        moveTo(32.234375, -110.921875);
        assertCentre(32234375, -110921875, mapView);

        mapView.getController().animateTo(new GeoPoint(0, 0));
        click(R.id.current_location);
        assertCentre(32234375, -110921875, mapView);

        click(R.id.busy);
        awaitSent("BUSY");
        waitUntil("the busy reply", () -> Vehicle.getInstance().getStatus() == VehicleStatus.BUSY);
        assertTrue(top() instanceof ClearActivity);
    }
}
