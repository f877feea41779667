/*
 * Shows the driver's idle screen: a map that follows the device's position with a marker overlay,
 * plus tray buttons that change vehicle status or open the input, message, zone and fare screens.
 * onCreate builds the layout before it takes the map controller, because configureLayout is where
 * mapView is looked up. Location updates feed currentGeoPoint, which both the overlay and the
 * recenter button read. Status buttons show a progress dialog and, when online, ask the Vehicle
 * singleton for the change; onVehicleStatus later removes that dialog and either refreshes,
 * finishes or routes to the job accept screen. Any started screen that returns RESULT_OK closes
 * this one.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tallemex.hal.devices.Meter;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.device.hal.DeviceManager;

import java.util.List;

import org.pcgod.mumbleclient.service.MumbleService;

/**
 * Provides cab driver buttons, map and information for driver.
 */
@SuppressLint("NewApi")
public class ClearMapActivity extends NotificationBarMapActivity implements OnBookingListener {
    private static final String TAG = "TranAir#ClearMapActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult does not look at which one came
     * back, only at the result code.
     */
    private static final int REQUEST_MESSAGE = 4;
    private static final int REQUEST_BID = 8;
    private static final int REQUEST_ZONES = 7;
    private static final int REQUEST_BOOK = 10;
    private static final int REQUEST_FLAG = 11;

    /**
     * Result handed back to the starting activity when the driver confirms log off.
     */
    private static final int RESULT_LOGOFF = 199;

    private static final int REQUEST_FARE = 600;

    /**
     * Dialog ids built in onCreateDialog; each is shown with showDialog and dropped with
     * removeDialog, so a fresh dialog is created on the next show.
     */
    private static final int DIALOG_WAIT = 2;
    private static final int DIALOG_LOGOFF = 14;
    private static final int DIALOG_BUSY = 15;
    private static final int DIALOG_AVAILABLE = 16;

    /**
     * Controller of mapView, usable only after configureLayout has assigned mapView.
     */
    private MapController mc;
    /**
     * Last known position in integer microdegrees; stays null until the first fix and is read by
     * the overlay and the recenter button.
     */
    private GeoPoint currentGeoPoint;
    private LocationManager locationManager;
    private MapView mapView;
    /**
     * Turns true on the first non-null location and gates the recenter button, so animateTo is
     * never given a null point from there.
     */
    private boolean enableCurrentLocation;
    private Drawable drawable;
    private Resources resources;

    /**
     * The layout may lack this view, hence the null checks wherever it is used.
     */
    private View flag_view;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d("CMA_BUG", "In ClearMapActivity#onCreate()");

        // Must run first: it assigns mapView, and getController below would throw on a null
        // mapView.
        configureLayout();

        // Get map controller to zoom in and track current position
        enableCurrentLocation = false;
        mc = mapView.getController();
        mapView.setBuiltInZoomControls(true);
        mc.setZoom(16);
        // Added once here; the overlay then draws the position marker on every map redraw.
        MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        listOfOverlays.add(mapOverlay);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        // With enabledOnly set to true this returns null when no enabled provider fits, and then
        // the map gets neither an initial position nor updates.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            // May be null when the provider has no fix yet; showCurrentPosition ignores null.
            Location location = locationManager.getLastKnownLocation(provider);
            // Initialize the location fields
            showCurrentPosition(location);

            // Updates arrive at most every 10000 ms and only after 5 m of movement; the listener
            // stays registered until onDestroy.
            locationManager.requestLocationUpdates(provider, 10000, (float) 5.0, locationListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CMA_BUG", "In ClearMapActivity#onResume()");

        // Coming back while a job is active in an assigned, flag or loaded state skips this screen
        // and opens the job accept screen, dropping any flag wait dialog.
        switch (Vehicle.getInstance().getStatus()) {
        case ASSIGNED:
        case FLAG:
        case LOADED:
        case LOADED_TIME_OFF:
            if (Vehicle.getInstance().getActiveJob() != null) {
                removeDialog(DIALOG_WAIT);
                Intent jobAccept = new Intent(this, JobAcceptActivity.class);
                startActivity(jobAccept);
            }
            break;
        // An OFF status blocks the screen with an alert whose OK button calls onReset.
        case OFF:
            new AlertDialog.Builder(this)
                .setMessage("You have been booked off. Please log in again.")
                .setTitle("BOOKED OFF")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                        public void onClick(DialogInterface dialog, int which) {
                        onReset();
                    }
                })
                .show();
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CMA_BUG", "In ClearMapActivity#onDestroy()");

        // Allow battery to conserve power
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Stops the updates registered in onCreate so the provider is no longer polled for this
        // screen.
        locationManager.removeUpdates(locationListener);
    }

    // show the latest current position on the map
    private void showCurrentPosition() {
        // Resets zoom to 16 as well, so a driver who zoomed away is brought back; callers check
        // enableCurrentLocation first so currentGeoPoint is set.
        mc.setZoom(16);
        mc.animateTo(currentGeoPoint);
    }

    // show the current position with the given location
    private void showCurrentPosition(Location location) {
        if (location != null) {
            // GeoPoint takes integer microdegrees: latitude 45.123456 becomes 45123456.0, and the
            // int cast truncates toward zero.
            double lat = location.getLatitude() * 1E6;
            double lng = location.getLongitude() * 1E6;
            currentGeoPoint = new GeoPoint((int) lat, (int) lng);
            // Recenters on every fix, so the map follows the vehicle as it moves.
            mc.animateTo(currentGeoPoint);
            enableCurrentLocation = true;
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // when the current location changed, show the new position on the map
            showCurrentPosition(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Passing null changes nothing, so the last known point stays on the map after the
            // provider is disabled.
            showCurrentPosition(null);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private class MapOverlay extends Overlay {
        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);
            if (currentGeoPoint == null) {
                // No position known yet, nothing to mark
                return true;
            }
            Point screenPts = new Point();
            // translate current location to screen point
            mapView.getProjection().toPixels(currentGeoPoint, screenPts);
            // add the location image
            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.currentlocation);
            // The bitmap's top-left corner sits 10 px left of and above the point, e.g. a point at
            // (200, 300) draws it at (190, 290).
            canvas.drawBitmap(bmp, screenPts.x-10, screenPts.y-10, null);
            return true;
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    private void configureLayout() {
        Log.d("CMA_BUG", "In ClearMapActivity#configureLayout()");
        // Attach layout
        setContentView(R.layout.clear_map);
        Log.d("CMA_BUG", "In ClearMapActivity#configureLayout() after setContentView()");
        
        //hide status bar
        if (Build.VERSION.SDK_INT >= 11) {
        	 View decorView = findViewById(R.id.clear_map);
        	 decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // These status containers are fields of the parent class, filled in here for it to update.
        connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
        airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
        btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
        gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

        flag_view = findViewById(R.id.flag);
        if (flag_view != null) {
            // The flag button gets a listener only when online and no meter is present; otherwise
            // it is greyed and gets no listener, so taps do nothing.
            if (getTranAirApp().isOnline() && DeviceManager.getInstance(this).getMeter() == null) {
                flag_view.setOnClickListener(this);
            } else {
                resources = getResources();
                drawable = resources.getDrawable(R.drawable.button_300x75_grey);
                flag_view.setBackgroundDrawable(drawable);
            }
        }

        // Assign action handlers
        View busy_view = findViewById(R.id.busy);
        busy_view.setOnClickListener(this);

        View message_view = findViewById(R.id.message);
        message_view.setOnClickListener(this);

        View payment_view = findViewById(R.id.payment);
        payment_view.setOnClickListener(this);

        View logoff_view = findViewById(R.id.logoff);
        logoff_view.setOnClickListener(this);

        View bid_view = findViewById(R.id.bid);
        bid_view.setOnClickListener(this);

        View book_view = findViewById(R.id.book);
        book_view.setOnClickListener(this);

        View status_view = findViewById(R.id.status);
        status_view.setOnClickListener(this);

        View zones_view = findViewById(R.id.zones);
        zones_view.setOnClickListener(this);

        // Looked up only once; onCreate depends on this assignment happening before it takes the
        // controller.
        if (mapView == null) {
            mapView = (MapView) findViewById(R.id.mapView);
        }
        Button currentLocation = (Button) findViewById(R.id.current_location);
        currentLocation.setOnClickListener(this);
        
        View currentLocationText = findViewById(R.id.current_location_text);
        currentLocationText.setOnClickListener(this);

        View ptt_view = findViewById(R.id.ptt);
        // Push-to-talk wiring is left to the parent class.
        super.setupPttButton(ptt_view);
    }

    /**
     * Runs on a CLEAR status; unlike configureLayout it also enables the flag button when a meter
     * exists but unmetered trips are allowed.
     */
    private void refreshLayout() {
        flag_view = findViewById(R.id.flag);
        if (flag_view != null) {
	        if (getTranAirApp().isOnline()
	                && (DeviceManager.getInstance(this).getMeter() == null || TranAirSettings
	                        .isAllowUnmeteredTrips())) {
	
	            flag_view.setOnClickListener(this);
	
	        } else {
	            resources = getResources();
	            drawable = resources.getDrawable(R.drawable.button_300x75_grey);
	            flag_view.setBackgroundDrawable(drawable);
	        }
        }
    }

    /**
     * Asks for confirmation first; the back key also lands here.
     */
    private void logOff() {
        new AlertDialog.Builder(this)
            .setMessage("Are you sure you want to log off?")
            .setPositiveButton("Log Off", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    // Set before anything else so the result is already in place when this screen
                    // finishes.
                    setResult(RESULT_LOGOFF);
                    // Stays up while online until onVehicleStatus sees OFF and removes it.
                    showDialog(DIALOG_LOGOFF);
                    if (getTranAirApp.isOnline()) {
                        Vehicle.getInstance().logoff();
                    } else {
                    	getTranAirApp.noCommunication();
                        removeDialog(DIALOG_LOGOFF);
                        // Offline log off needs a second confirmation, since dispatch cannot be
                        // told.
                        new AlertDialog.Builder(ClearMapActivity.this).setTitle("You are currently not connected with the dispatch")
                        .setMessage("Log off anyway?")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Voice teardown: stop observing, disconnect on a background
                                // thread so the UI thread does not wait, release the connection
                                // and stop the service.
                                if (mService != null && TranAirSettings.isPttEnabled()) {
                                    mService.unregisterObserver(myServiceObserver);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mService.disconnect();
                                        }
                                    }).start();
                                    myConnection.release();
                                    Intent mumbleServiceIntent = new Intent(ClearMapActivity.this, MumbleService.class);
                                    stopService(mumbleServiceIntent);
                                }           
                                // release meter to inactive mode on log off
                                if (TranAirSettings.isPingOnHiredEnabled()){
                                    Meter meter = DeviceManager.getInstance(ClearMapActivity.this).getMeter();
                                    if (meter != null) {
                                        meter.setEnabled(false, null);
                                    }
                                }
                                Vehicle.getInstance().logoff();
                                finish();
                                // Ends the whole process right after finishing, so no later
                                // lifecycle code of this app runs.
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
                    }
                }
            })
        .setNegativeButton("Cancel", null)
        .show();
    }

    private void manualFare() {
        // The screen type goes through static fields of TranAirActionParams rather than intent
        // extras, so both are set before the activity starts.
        Vehicle.getInstance().processManualFare();
        TranAirActionParams.fareScreenType = TranAirActionParams.MANUAL_FARE_SCREEN;
        TranAirActionParams.inputScreenType = TranAirActionParams.MANUAL_FARE_SCREEN;
        // Go to input screen
        Intent intent = new Intent(this, InputActivity.class);
        // A RESULT_OK from the fare screen closes this screen through onActivityResult.
        startActivityForResult(intent, REQUEST_FARE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is consumed and turned into the log off prompt instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logOff();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onVehicleStatus(Vehicle vehicle) {
        Log.d("CMA_BUG", "In ClearMapActivity#onVehicleStatus()");
        Log.d("CMA_BUG", "Vehicle Status: " + vehicle.getStatus());
        // Change UI to match
        Vehicle instance = Vehicle.getInstance();
        // Reads the status from the singleton, not the vehicle argument; LOADED and FLAG break to
        // the job accept launch below, the rest return.
        switch (instance.getStatus()) {
        case LOADED:
            break;

        // Answers the available button: drops its dialog and rechecks whether the flag button may
        // be used.
        case CLEAR:
            // Remove available dialog and refresh layout
            removeDialog(DIALOG_AVAILABLE);
            refreshLayout();
            return;
        // Answers the busy button: drops its dialog and leaves this screen.
        case BUSY:
            // Remove busy dialog and this screen
            removeDialog(DIALOG_BUSY);
            finish();
            return;
        case FLAG:
            // Depending on settings
            if (TranAirSettings.isFlagDestEnabled()) {
                // Go to destination entry dialog
                TranAirActionParams.inputScreenType = TranAirActionParams.FLAG_SCREEN;
                Intent intentFlag = new Intent(this, InputActivity.class);
                startActivityForResult(intentFlag, REQUEST_FLAG);
            } else {
                Vehicle.getInstance().flagTrip(0);
            }
            break;

        // Answers log off: drops its progress dialog and leaves this screen.
        case OFF:
            // Remove off dialog and this screen
            removeDialog(DIALOG_LOGOFF);
            finish();
            return;

        default:
            // Any other status is logged with an exception only for its stack trace; the screen
            // stays unchanged.
            Log.e(TAG, "Ignoring VehicleStatus change in ClearMapActivity!",
                    new IllegalStateException("Status=" + instance.getStatus()));
            return;
        }
        // Remove flag wait dialog
        removeDialog(DIALOG_WAIT);
        // Route straight to accept job screen
        Intent intent = new Intent(this, JobAcceptActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBookingChanged(Vehicle vehicle) {
        // Not used in this screen
    }

    // Tray Button Handlers
    @Override
    public void onClick(View view) {
        // Vibrate feedback
        feedback.vibrate(100);

        // Event based on view
        switch (view.getId()) {
        case R.id.logoff:
            view.setEnabled(false);
            logOff();
            view.setEnabled(true);
            break;

        case R.id.payment:
            view.setEnabled(false);
            new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to create a manual transaction?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        manualFare();
                    }
                })
                .setNegativeButton("Cancel", null).show();
            view.setEnabled(true);
            break;

        case R.id.message:
            view.setEnabled(false);
            Intent intentMessage = new Intent(this, MessageActivity.class);
            startActivityForResult(intentMessage, REQUEST_MESSAGE);
            view.setEnabled(true);
            break;

        case R.id.busy:
            view.setEnabled(false);
            // Show busy dialog
            showDialog(DIALOG_BUSY);
            if (getTranAirApp.isOnline()) {
                Vehicle.getInstance().busy();
            } else {
            	getTranAirApp.noCommunication();
                removeDialog(DIALOG_BUSY);
            }
            view.setEnabled(true);
            break;

        // Online, the dialog stays until onVehicleStatus sees CLEAR.
        case R.id.available:
            view.setEnabled(false);
            // Show available dialog
            showDialog(DIALOG_AVAILABLE);
            if (getTranAirApp.isOnline()) {
                Vehicle.getInstance().clear();
            } else {
            	getTranAirApp.noCommunication();
                removeDialog(DIALOG_AVAILABLE);
            }
            view.setEnabled(true);
            break;

        case R.id.bid:
            view.setEnabled(false);
            TranAirActionParams.inputScreenType = TranAirActionParams.BID_SCREEN;
            Intent intentBid = new Intent(this, InputActivity.class);
            startActivityForResult(intentBid, REQUEST_BID);
            view.setEnabled(true);
            break;

        case R.id.book:
            view.setEnabled(false);
            TranAirActionParams.inputScreenType = TranAirActionParams.BOOK_SCREEN;
            Intent intentBook = new Intent(this, InputActivity.class);
            startActivityForResult(intentBook, REQUEST_BOOK);
            view.setEnabled(true);
            break;

        case R.id.zones:
            view.setEnabled(false);
            Intent intentZones = new Intent(this, ZonesActivity.class);
            startActivityForResult(intentZones, REQUEST_ZONES);
            view.setEnabled(true);
            break;

        case R.id.flag:
            view.setEnabled(false);
            // The wait dialog is removed in onVehicleStatus or onResume once the vehicle moves to
            // FLAG, or right away when offline.
            showDialog(DIALOG_WAIT);
            if (getTranAirApp.isOnline()) {
                Vehicle.getInstance().flag();
            } else {
            	getTranAirApp.noCommunication();
                removeDialog(DIALOG_WAIT);
            }
            view.setEnabled(true);
            break;
        
        case R.id.current_location:
        case R.id.current_location_text:
        	view.setEnabled(false);
	        // Does nothing before the first fix, because currentGeoPoint would still be null.
	        if (enableCurrentLocation) {
	        	showCurrentPosition();
	        }
	        view.setEnabled(true);
	        break;
	        
        case R.id.status:
            // Leave this screen
            finish();
        	break;
        	
        default:
            break;
        }
    }
 
    // Activity callback
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // If the started screen completed, leave this screen
        Log.d("CMA_BUG", "In ClearMapActivity#onActivityResult()");
        // Any other result, such as a cancelled input screen, keeps the driver on this map.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_WAIT:
            // ProgressDialog.show creates and shows an indeterminate, cancelable dialog; returning
            // it lets the dialog manager track it for removeDialog.
            dialog = ProgressDialog.show(this, null, "Please wait...", true, true);
            break;
        case DIALOG_LOGOFF:
            dialog =
                    ProgressDialog.show(this, null, "Please wait while you are being logged off...",
                            true, true);
            break;
        case DIALOG_BUSY:
            dialog = ProgressDialog.show(this, null, "Switching to busy...", true, true);
            break;
        case DIALOG_AVAILABLE:
            dialog = ProgressDialog.show(this, null, "Switching to available...", true, true);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected boolean getIntendedMeterEnableState() {
        // Always reports true to the parent class for this screen.
        return true;
    }
}
