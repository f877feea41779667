/*
 * Shows the current job's pickup or drop-off point on a map together with the vehicle's own
 * position, and lets the driver centre either one, start turn-by-turn navigation, open job
 * options, or mark the job loaded or complete. onCreate takes the job from
 * TranAirActionParams.CURRENT_JOB, and configureLayout wires the buttons. initPosition then picks
 * the address, and setWaypoint geocodes it, adds the overlays and calls gpsAvailable, which
 * chooses a location provider, registers locationListener and stores the position in
 * currentGeoPoint. Outcomes go back to the caller through static flags on TranAirActionParams or
 * through result codes. The screen closes on job cancellation or payment, when the vehicle turns
 * off, or when no location or address can be found.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.Sounds;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.UsAddress;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.device.hal.DeviceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends NotificationBarMapActivity {

    private LocationManager locationManager;
    private Job job = null;
    private Location location;
    private Button actionButton;
    /**
     * Number of geocoding retries made so far, reset to 0 in onCreate; retryWaypoint gives up once
     * it reaches 20.
     */
    private int tryAgain;
    private MapView mapView;
    /**
     * Destination in integer microdegrees, set only by a successful geocode in setWaypoint;
     * showDestination and MapOverlay read it, and a null value is what triggers a retry.
     */
    private GeoPoint geoPoint;
    /**
     * Vehicle position in microdegrees, written by showCurrentPosition(Location) on every fix and
     * drawn by CurrentLocationOverlay.
     */
    private GeoPoint currentGeoPoint;
    /**
     * Assigned in setWaypoint, so showDestination and showCurrentPosition rely on setWaypoint
     * having run first; their null checks on the points keep them from running before then.
     */
    private MapController mc;
    /**
     * Trimmed description of the address being shown; it also serves as the query string for
     * turn-by-turn navigation.
     */
    private String nextWaypoint = "";
    private static final int REQUEST_OPTIONS = 2;
    /**
     * Becomes true once a position has been recorded, and only then does the current-location
     * button move the map.
     */
    private boolean enableCurrentLocation;
    private static final String TAG = "TranAir#MapsAcitivity";
    /**
     * Owns the repeating cancellation chime so that onDestroy can drop every pending callback at
     * once.
     */
    private final Handler chimeHandler = new Handler();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

	enableCurrentLocation = false;

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.map);

        // The job may be null; in that case no position is set up here and onResume closes the
        // screen.
        job = TranAirActionParams.CURRENT_JOB;
        configureLayout();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        tryAgain = 0;

        if (job != null)
            initPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // onResume also runs right after onCreate, so configureLayout runs twice on first start. A
        // null job or one cancelled while the screen was hidden closes it instead.
        if (job != null && job.getStatus() != JobStatus.CANCELLED) {
            configureLayout();
        } else
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops location callbacks from reaching this destroyed screen; the
        // service is fetched again before use.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        // A null token clears every callback and message, which stops a chime that is still
        // repeating.
        chimeHandler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NewApi")
	private void configureLayout() {
        if (Build.VERSION.SDK_INT >= 11)
            findViewById(R.id.map).setSystemUiVisibility(View.STATUS_BAR_HIDDEN);

        Button b = (Button) findViewById(R.id.tbyt);
        b.setOnClickListener(this);
        boolean tbt = TranAirSettings.isTbtEnabled();
        b.setEnabled(tbt);
        // With turn-by-turn off the button is disabled and its label blanked; otherwise the label
        // is kept as it is.
        b.setText(tbt ? b.getText() : "");

        b = (Button) findViewById(R.id.destination_location);
        View v = findViewById(R.id.destination_location_text);
        // The destination buttons get listeners only for a job whose description exists and does
        // not contain "FLAG TRIP" in any letter case; in every other case both stay hidden.
        if (job != null) {
            if (job.getDescription() == null) {
                b.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);
            } else if (!job.getDescription().toUpperCase(Locale.US).contains("FLAG TRIP")) {
                b.setOnClickListener(this);
                v.setOnClickListener(this);
            } else {
                b.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);
            }
        } else {
            b.setVisibility(View.INVISIBLE);
            v.setVisibility(View.INVISIBLE);
        }


        b = (Button) findViewById(R.id.back);
        b.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);

        b = (Button) findViewById(R.id.options);
        b.setOnClickListener(this);

        actionButton = (Button) findViewById(R.id.loadcomplete);
        // When offline, or when a meter is attached and unmetered trips are not allowed, the
        // action button is greyed and gets no listener here.
        if (!getTranAirApp().isOnline() || (DeviceManager.getInstance(this).getMeter() != null && !TranAirSettings.isAllowUnmeteredTrips())) {
            Drawable actionButtonGreyDrawable = getResources().getDrawable(R.drawable.button_300x75_grey);
            actionButton.setBackgroundDrawable(actionButtonGreyDrawable);
        } else
            actionButton.setOnClickListener(this);

        b = (Button) findViewById(R.id.current_location);
        b.setOnClickListener(this);
        v = findViewById(R.id.current_location_text);
        v.setOnClickListener(this);

        // These fields are inherited from the base class and are filled on each layout pass.
        connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
        airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
        btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
        gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
        cellStatus = (LinearLayout) findViewById(R.id.cell_status);
        batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

	View ptt_view = findViewById(R.id.ptt);
	super.setupPttButton(ptt_view);
    }

    /**
     * Initialise position
     */
    void initPosition() {
        // Statuses other than ACCEPTED, LOADED and SOON_TO_CLEAR leave the label from the layout
        // unchanged.
        if (job.getStatus() == JobStatus.ACCEPTED) {
            actionButton.setText("LOAD");
        } else if (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.SOON_TO_CLEAR) {
            actionButton.setText("COMPLETE");
        }

        // The static dropOffMap flag chooses whether the drop-off or the pickup address is mapped.
        if (TranAirActionParams.dropOffMap) {
            setWaypoint(job.getDropoffAddress());
        } else {
            setWaypoint(job.getPickupAddress());
        }
    }

    /**
     * No route is drawn on this map, so the map base class is told false.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * The request code is not checked. Only the COMPLETE and NO_SHOW results are passed on to this
     * screen's caller and close it; any other result leaves the map open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == TranAirActivity.RESULT_COMPLETE) {
            setResult(TranAirActivity.RESULT_COMPLETE);
            finish();
        } else if (resultCode == TranAirActivity.RESULT_NO_SHOW) {
            setResult(TranAirActivity.RESULT_NO_SHOW);
            finish();
        }
    }

    /**
     * Check if GPS is enabled
     */
    void gpsAvailable() {
        // When GPS is off, the driver is warned and any enabled provider is used instead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Please make sure the GPS is turned on for more accurate results.", Toast.LENGTH_LONG).show();
            getCellLocation();
        } else {
            getGpsLocation();
        }
    }

    /**
     * Get current cell location
     */
    void getCellLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        // With enabledOnly set to true, a null result means no provider is enabled, and then only
        // a toast is shown.
        String provider = locationManager.getBestProvider(criteria, true);

        // If cellular provider is available
        if (provider != null) {
            // Updates are requested every 10000 ms or 5 m, and the last known fix is shown
            // immediately; if that fix is null, showCurrentPosition closes the screen.
            locationManager.requestLocationUpdates(provider, 10000, 5, locationListener);
            location = locationManager.getLastKnownLocation(provider);
	    showCurrentPosition(location);
        } else
            Toast.makeText(this, "Please make sure you are connected to the cellular network", Toast.LENGTH_LONG).show();
    }

    /**
     * Get current location
     */
    void getGpsLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        // The first choice is a fine-accuracy provider at medium power, and updates are registered
        // on it alone.
        String provider = locationManager.getBestProvider(criteria, true);

        locationManager.requestLocationUpdates(provider, 10000, 5, locationListener);
        location = locationManager.getLastKnownLocation(provider);

        // If that provider has no last fix, the last fix of any enabled provider is used, without
        // registering for its updates.
        if (location == null) {
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
            provider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(provider);
        }
	showCurrentPosition(location);
    }

    /**
     * Show destination on Map View
     */
    private void showDestination() {
        if (geoPoint != null) {
            // Zoom is set before animating so the map arrives at street level.
            mc.setZoom(16);
            mc.animateTo(geoPoint);
        }
    }

    /**
     * Show current position on Map View
     */
    private void showCurrentPosition() {
        if (currentGeoPoint != null) {
            mc.setZoom(16);
            mc.animateTo(currentGeoPoint);
        }
    }

    void showCurrentPosition(Location location) {
	if(location != null) {
            // Degrees are converted to the integer microdegrees GeoPoint expects, truncating
            // toward zero: 40.712776 × 1e6 gives 40712776. The map is neither moved nor redrawn
            // here; the overlay picks up the point on its next draw.
            double currentLat = location.getLatitude() * 1e6;
            double currentLng = location.getLongitude() * 1e6;
            currentGeoPoint = new GeoPoint((int) currentLat, (int) currentLng);
            enableCurrentLocation = true;
        } else {
            // A null location, which also arrives when a provider is disabled, ends the screen.
            Toast.makeText(this, "No location found. \n Please make sure the GPS has a signal.", Toast.LENGTH_LONG).show();
            finish();
        }	 
    }	   

    /** Geocodes the address again, or after 20 retries tells the driver and closes the map. */
    private void retryWaypoint(UsAddress usAddress) {
        // The first attempt plus 20 retries makes 21 geocoding attempts at most, run straight away
        // on the calling thread with no delay between them.
        if (tryAgain == 20) {
            Toast.makeText(this, "No address found. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            tryAgain++;
            setWaypoint(usAddress);
        }
    }

    /**
     * Set waypoint to be displayed on Map View
     */
    void setWaypoint(UsAddress usAddress) {
        // A null address leaves the map untouched.
        if (usAddress != null) {
            nextWaypoint = usAddress.getDescription().trim();
            mc = mapView.getController();

            // A flag trip has no fixed address, so no geocoding is done and only the
            // current-location overlay is appended to the existing overlays.
            if (nextWaypoint.toUpperCase(Locale.US).equals("FLAG TRIP")) {
                mc.setZoom(16);

                // currently showing the current location in FLAG TRIP.
                CurrentLocationOverlay currentLocationOverlay = new CurrentLocationOverlay();
                List<Overlay> listOfOverlays = mapView.getOverlays();
                listOfOverlays.add(currentLocationOverlay);

                gpsAvailable();
            } else {
                Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
                try {
                    // Up to five matches are asked for, but only the first is used.
                    List<Address> addresses = geoCoder.getFromLocationName(nextWaypoint, 5);

                    if (addresses.size() > 0) {
                        geoPoint = new GeoPoint((int) (addresses.get(0).getLatitude() * 1E6), (int) (addresses.get(0).getLongitude() * 1E6));
                        // The coordinates found are written back into the job's address object.
                        usAddress.setLatitude(addresses.get(0).getLatitude());
                        usAddress.setLongitude(addresses.get(0).getLongitude());
                    }

                    // geoPoint is still null only if no geocode has succeeded on this screen,
                    // whether the list came back empty or not.
                    if (geoPoint == null) {
                        retryWaypoint(usAddress);
                    } else {
                        Toast.makeText(this, usAddress.getDescription(), Toast.LENGTH_LONG).show();

                        mc.animateTo(geoPoint);
                        mc.setZoom(16);

                        MapOverlay mapOverlay = new MapOverlay();
                        List<Overlay> listOfOverlays = mapView.getOverlays();
                        // Clearing first removes any earlier overlays. Overlays draw in list
                        // order, so the current-location marker is painted over the destination
                        // pin.
                        listOfOverlays.clear();
                        listOfOverlays.add(mapOverlay);

                        CurrentLocationOverlay currentLocationOverlay = new CurrentLocationOverlay();
                        List<Overlay> listOverlays = mapView.getOverlays();
                        listOverlays.add(currentLocationOverlay);

                        gpsAvailable();
                    }

                    // Forces a redraw so that overlays added above appear without waiting for user
                    // interaction.
                    mapView.invalidate();
                } catch (IOException e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String stacktrace = sw.toString();
                    // A failed geocoder call counts against the same retry limit as an empty
                    // result.
                    Log.e(TAG, stacktrace);
                    retryWaypoint(usAddress);
                }
            }
        }
    }

    /**
     * Control UI behaviour
     */
    public void onClick(View view) {
        // Every tap vibrates for 100 ms, whichever button was pressed.
        feedback.vibrate(100);

        switch (view.getId()) {
            // Cancel
            case R.id.back:
                view.setEnabled(false);
                finish();
                view.setEnabled(true);
                break;
            // Show current position
            case R.id.current_location:
            case R.id.current_location_text:
                view.setEnabled(false);
		// Does nothing until a position has been recorded.
		if(enableCurrentLocation)
	                showCurrentPosition();
                view.setEnabled(true);
                break;
            // Show destination location
            case R.id.destination_location:
            case R.id.destination_location_text:
                view.setEnabled(false);
                showDestination();
                view.setEnabled(true);
                break;
            // Turn-By-Turn
            case R.id.tbyt:
                view.setEnabled(false);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, "You have not turned on GPS.\nTurn-by-Turn navigation is disabled!", Toast.LENGTH_LONG).show();
                } else {
                    // A flag trip has no destination to pass on, so the navigation app's
                    // destination-entry screen is opened by explicit component and the driver
                    // enters it there.
                    if (job.getDescription().toUpperCase(Locale.US).equals("FLAG TRIP")) {
                        Intent intentStartNavigation = new Intent(Intent.ACTION_MAIN);
                        intentStartNavigation.
                                setComponent(new ComponentName(
                                        "com.google.android.apps.maps",
                                        "com.google.android.maps.driveabout.app.DestinationActivity"));

                        startActivity(intentStartNavigation);
                        view.setEnabled(true);
                    } else {
                        Toast.makeText(this, "Please wait while the Navigation loads...", Toast.LENGTH_SHORT).show();
			// The waypoint is URI-encoded into the navigation query, so "12 Main St" becomes
			// q=12%20Main%20St.
			String encoded = Uri.encode(nextWaypoint);
			Log.d("TBT",encoded);
                        Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + encoded));
                        startActivity(navigation);
                        view.setEnabled(true);
                    }
                }
                break;
            // Show Options
            case R.id.options:
                view.setEnabled(false);
                Intent intentOptions = new Intent(this, JobOptionsActivity.class);
                startActivityForResult(intentOptions, REQUEST_OPTIONS);
                view.setEnabled(true);
                break;
            // Load/Complete
            case R.id.loadcomplete:
                view.setEnabled(false);
                if (job != null) {
                    if (job.getStatus() == JobStatus.ACCEPTED) {
                        // Static flags tell the screen that opened this one which transition the
                        // driver chose; finishing hands control back to it.
                        TranAirActionParams.isLoaded = true;
                    } else if (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.SOON_TO_CLEAR) {
                        TranAirActionParams.isComplete = true;
                        // Code for completion of the job (paying for the job)
                        Vehicle.getInstance().pay(job);
                    }
                }
                // For any other status, or with no job, the screen only closes.
                finish();
                view.setEnabled(true);
                break;
        }
    }

    public void onJobStatus(Vehicle vehicle, Job job) {
        switch (job.getStatus()) {
            case CANCELLED:
                // The chime repeats every 5000 ms until OK is pressed; the dialog cannot be
                // cancelled, so only OK or the end of this screen stops it.
                final Handler handler = chimeHandler;
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Sounds.playSound(MapsActivity.this, R.raw.tinkerbell);
                        handler.postDelayed(this, 5000);
                    }
                };
                handler.post(task);
                new AlertDialog.Builder(this)
                        .setTitle("Job " + job.getJobNo() + " has been cancelled.")
                        .setMessage("Press OK to continue")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                                handler.removeCallbacks(task);
                            }
                        })
                        .show();
                break;
            // A job that has reached payment no longer needs the map, so the screen closes.
            case PAYMENT:
                finish();
                break;
            default:
                // All other job statuses are handled by the base class.
                super.onJobStatus(vehicle, job);
        }
    }

    public void onVehicleStatus(Vehicle vehicle) {
        switch (vehicle.getStatus()) {
            case OFF:
                finish();
                break;
            default:
                // Any status other than OFF is logged with an exception attached so its stack
                // trace is recorded; the screen stays open.
                Log.e(TAG, "Ignoring VehicleStatus change in MapsActivity!", new IllegalStateException("Status=" + vehicle.getStatus()));
        }
    }


    /**
     * Each fix updates currentGeoPoint. A disabled provider is passed on as a null location, which
     * closes the screen.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showCurrentPosition(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
	    showCurrentPosition(null);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Show destination location on map
     */
    private class MapOverlay extends com.google.android.maps.Overlay {

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView1, boolean shadow, long when) {
            super.draw(canvas, mapView1, shadow);

            Point screenPts = new Point();
            // Only added after geoPoint is set, so the projection always has a point to convert.
            mapView1.getProjection().toPixels(geoPoint, screenPts);
            // The pushpin bitmap is decoded again on every draw call.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin);

            // The bitmap's top-left corner is placed 7 px left of and 25 px above the projected
            // destination pixel.
            canvas.drawBitmap(bmp, screenPts.x - 7, screenPts.y - 25, null);
            return true;
        }
    }

    /**
     * Show current location on map
     */
    private class CurrentLocationOverlay extends com.google.android.maps.Overlay {

        @Override
        public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView1, boolean shadow, long when) {
            super.draw(canvas, mapView1, shadow);

            // Nothing is drawn until a first fix has set currentGeoPoint.
            if (currentGeoPoint != null) {
                Point screenPts = new Point();
                mapView1.getProjection().toPixels(currentGeoPoint, screenPts);
                Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.currentlocation);

                // The marker's top-left corner is placed 10 px left of and 10 px above the
                // projected position.
                canvas.drawBitmap(bmp, screenPts.x - 10, screenPts.y - 10, null);
            }
            return true;
        }
    }
}
