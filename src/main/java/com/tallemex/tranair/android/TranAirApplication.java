/*
 * Runs the taxi-terminal app process: it sets up GPS tracking, Bluetooth meter devices, the
 * backend message link and the vehicle model, then relays vehicle, job, booking, zone and payment
 * events to at most one UI listener per kind. Vehicle callbacks arrive on other threads and are
 * posted to a Handler made in initialize(), so initialize() must run before any of them fire.
 * Location fixes update the static position, odometer and zone set and trigger GPS reports to the
 * backend. A Timer sends a report when none has gone out for a while. Network and backend flags
 * are kept here, and every change is pushed to the registered network listeners.
 */
package com.tallemex.tranair.android;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.tallemex.comm_system.Getter;
import com.tallemex.comm_system.NetworkConnectionStateListener;
import com.tallemex.comm_system.OnReceiveListener;
import com.tallemex.comm_system.android.HttpGetter;
import com.tallemex.comm_system.android.HttpSender;
import com.tallemex.hal.devices.Meter;
import com.tallemex.hal.devices.MeterListener;
import com.tallemex.state_machine.StateObserver;
import com.tallemex.tranair.BookingEvent;
import com.tallemex.tranair.GpsException;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.JobStatusEvent;
import com.tallemex.tranair.JobStatusListener;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleMessageEvent;
import com.tallemex.tranair.VehicleMessageListener;
import com.tallemex.tranair.VehicleResetEvent;
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.VehicleStatusEvent;
import com.tallemex.tranair.VehicleStatusListener;
import com.tallemex.tranair.ZoneUpdateEvent;
import com.tallemex.tranair.client.Message;
import com.tallemex.tranair.client.TACommSystem;
import com.tallemex.tranair.device.hal.DeviceManager;
import com.tallemex.tranair.payment.PaymentIncompleteEvent;
import com.tallemex.tranair.payment.PaymentPendingEvent;
import com.tallemex.tranair.zones.GeoPoint;
import com.tallemex.tranair.zones.Zone;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class TranAirApplication extends Application implements VehicleStatusListener, VehicleMessageListener, JobStatusListener, NetworkConnectionStateListener, StateObserver {
  /**
   * Set to the application context in onCreate(), then replaced by the base context in
   * initialize().
   */
  static Context context = null;
  private static final double MS_TO_KMH = 3.6;
  private static final double KM_TO_MILES = .6214;

  private static final int GETTER_BUFFER_SIZE = 2048;

  private static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

  public static final String REDFIN_URL = "https://secure.redfinnet.com/smartpayments/transact.asmx";

  private static final long ONE_SECOND = 1000;
  private static final long ONE_MINUTE = ONE_SECOND * 60;

  static final String TAG = "TranAir";

  /**
   * 30 seconds; it is the location request interval, and eight of it (4 minutes) is the period of
   * the periodic GPS report.
   */
  static final int GPS_UPDATE_INTERVAL = (int) (30 * ONE_SECOND);

  /**
   * Cached at initialize(); statusChanged compares event sources against it to spot a second
   * Vehicle instance.
   */
  volatile Vehicle vehicle;
  public volatile HttpGetter httpGetter;

  public boolean ptt_dialog_up = false;
  private BackgroundNotifier backgroundNotifier;

  private String versionName = null;
  private int versionCode = 0;
  private boolean initialized;
  private boolean firstStart;
  private boolean testingMode;

  // listeners
  private OnVehicleStatusListener onVehicleStatusListener;
  private OnVehicleMessageListener onVehicleMessageListener;
  private OnJobStatusListener onJobStatusListener;
  private OnBookingListener onBookingListener;
  private OnZoneUpdateListener onZoneUpdateListener;
  private OnPaymentIncompleteListener onPaymentIncompleteListener;
  private OnPaymentPendingListener onPaymentPendingListener;
  private volatile OnResetListener onResetListener;
  private CopyOnWriteArraySet<OnNetworkStateChangeListener> onNetworkStateChangeListeners;

  /**
   * Both flags start true, but initialize() calls onNetworkDisconnected(), which sets the network
   * flag false until a connect event arrives.
   */
  private boolean connectedToBackendSuccessfully = true;
  private boolean networkConnectionStatus = true;

  private final Set<Zone> zones = new HashSet<Zone>();

  private TACommSystem commSystem;

  private Timer timer;

  /**
   * Metres travelled since the last distance-triggered GPS report; reset to 0 once it passes 500.
   */
  private double distanceSinceLastUpdate;
  private Handler handler;
  /**
   * Counts the first fixes (up to 2) whose distance is ignored by updateCurrentPosition.
   */
  private int gpsLoad;
  private boolean gpsConnected;

  private int signalStrengthValue;

  /**
   * Static so other code can read the last fix; both start at 0 and are written only from
   * updateCurrentPosition.
   */
  public static double currentLatitude;
  public static double currentLongitude;

  private LocationManager locationManager;

  /**
   * Name of the location provider chosen in registerLocationListener; onProviderDisabled compares
   * against it.
   */
  private String provider = null;

  public static Context getContext() {
    return context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();

    // versionName is null here on a fresh instance, so this block always reads the package info;
    // versionCode is only set here.
    if (versionName == null) {
      try {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
          versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
          versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        } else {
          Log.wtf(TAG, "getPackageManager() returned null in TranAirApplication#onCreate()");
          versionName = "";
        }

      } catch (PackageManager.NameNotFoundException e) {
        versionName = "";
      }
    }

    onNetworkStateChangeListeners = new CopyOnWriteArraySet<OnNetworkStateChangeListener>();
    BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);

    BugSenseHandler.addCrashExtraData("Max Heap", Long.toString(Runtime.getRuntime().maxMemory()));

    // This second lookup overwrites the name read above, falling back to "unknown" rather than ""
    // on failure, so versionName is never null when the contains() test below runs.
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "unknown";
    }
    // Testing mode is on whenever the version name contains the letter "w".
    testingMode = versionName.contains("w");

    Log.TA_VERSION = versionName;

  }

  /**
   * Replaces the whole zone set; getZonesContaining reads it on every location fix.
   */
  void setZones(Collection<Zone> zones) {
    this.zones.clear();
    this.zones.addAll(zones);
  }

  /**
   * Returns a new set holding each stored zone whose contains() accepts the point, or an empty set
   * when none does.
   */
  Set<Zone> getZonesContaining(GeoPoint location) {
    Set<Zone> ret = new HashSet<Zone>();
    for (Zone zone : zones) {
      if (zone.contains(location)) {
        ret.add(zone);
      }
    }
    return ret;
  }

  public void initialize() throws GpsException {
    // Setup runs only once; the location registration below still runs on every call.
    if (!initialized) {
      Log.d(TAG, "initialize()");

      // GPS initialization
      firstStart = true;

      // The Handler binds to the looper of the calling thread, which is where every posted vehicle
      // callback will run.
      handler = new Handler();

      distanceSinceLastUpdate = 0;
      gpsLoad = 0;

      // Marks the network down and notifies listeners until the comm system reports a connection.
      onNetworkDisconnected();

      // Resetting to 0,0 means the first fix measures its distance from 0,0; gpsLoad makes that
      // distance count as zero.
      currentLatitude = 0;
      currentLongitude = 0;

      context = getBaseContext();

      // add filter for listening to bluetooth state changes
      IntentFilter bluetoothIntentFilter = new IntentFilter();
      bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      Context appCont = getApplicationContext();
      if (appCont != null) {
        appCont.registerReceiver(new BluetoothStateReceiver(), bluetoothIntentFilter);
      } else {
        Log.wtf(TAG, "getApplicationContext() returned null in TranAirApplication#initialize()");
      }

      // request bluetooth turn on if needed
      if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        DeviceManager.getInstance(getApplicationContext()).instantiateDevices(dasMeterListener);
      } else if (!BluetoothAdapter.getDefaultAdapter().enable()) {
        Log.wtf(TAG, "BluetoothAdapter.getDefaultAdapter().enable() returned false!", new IllegalStateException());
      }

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

      // create the comm system instance
      commSystem = TACommSystem.getInstance(this);

      commSystem.addNetworkConnectionStateListener(this);

      // The vehicle is built on the comm system, so commSystem must exist first; this object then
      // registers for its status, message and job events.
      vehicle = Vehicle.getInstance(commSystem, TranAirSettings.getInstallUuid(), TranAirSettings.getUnitId());
      vehicle.addVehicleStatusListener(this);
      vehicle.addVehicleMessageListener(this);
      vehicle.addJobStatusListener(this);

      timer = new Timer();
      // The first periodic GPS check runs 4 minutes (8 × 30 s) after startup, and then
      // GpsTimerTask reschedules itself.
      timer.schedule(new GpsTimerTask(), GPS_UPDATE_INTERVAL * 8);
      backgroundNotifier = new BackgroundNotifier(this);
    }
    // Set before registerLocationListener, so if no provider is found and GpsException is thrown,
    // a later call skips setup and only retries the provider lookup.
    initialized = true;

    registerLocationListener();

    String val = commSystem != null ? "exists" : "null";
    Log.d("DEBUG", "TA commSystem: " + val);
  }

  public boolean isInitialized() {
    return initialized;
  }

  public String getVersionName() {
    return versionName;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public boolean isTestingMode() {
    return testingMode;
  }

  public boolean isFirstStart() {
    return firstStart;
  }

  public void setFirstStart(boolean firstStart) {
    this.firstStart = firstStart;
  }

  public Handler getHandler() {
    return handler;
  }

  public void setOnResetListener(OnResetListener onResetListener) {
    this.onResetListener = onResetListener;
  }

  @Override
  public void resetRequested(final VehicleResetEvent event) {
    handler.post(new Runnable() {
      public void run() {
        if (onResetListener != null) {
          onResetListener.onReset();
        }

        Message message = event.getMessage();
        // A message with at least two data fields whose first field is "O" shows its second field
        // as a long Toast.
        if ((message.getDataLength() > 1) && message.getData(0).equals("O")) {
          Toast.makeText(TranAirApplication.this.getBaseContext(), message.getData(1), Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  public void setOnVehicleStatusListener(OnVehicleStatusListener onVehicleStatusListener) {
    this.onVehicleStatusListener = onVehicleStatusListener;
  }

  @Override
  public void statusChanged(final VehicleStatusEvent event) {
    handler.post(new Runnable() {
      public void run() {
        Vehicle.getInstance().sendGpsUpdate(TranAirApplication.this, 'K');

        if (onVehicleStatusListener != null) {
          Vehicle source = (Vehicle) event.getSource();
          // If the event comes from a different Vehicle than the cached one, the mismatch is
          // logged and the listener gets the event's source instead.
          if (vehicle == source) {
            onVehicleStatusListener.onVehicleStatus(vehicle);
          } else {
            Log.e(TAG, "Multiple Vehicle instances exist!");
            Log.e(TAG, "event source:   " + source);
            Log.e(TAG, "cached vehicle: " + vehicle);
            onVehicleStatusListener.onVehicleStatus(source);
          }
        }
      }
    });
  }

  public void setOnBookingListener(OnBookingListener onBookingListener) {
    this.onBookingListener = onBookingListener;
  }

  @Override
  public void bookingChanged(final BookingEvent event) {
    handler.post(new Runnable() {
      public void run() {
        Log.i(TAG, "vehicle booked into zone " + event.getBookingZone());
        if (onBookingListener != null) {
          Log.d(TAG, "firing booking change on " + onBookingListener);
          onBookingListener.onBookingChanged(vehicle);
        }
      }
    });
  }

  public void setOnZoneUpdateListener(OnZoneUpdateListener onZoneUpdateListener) {
    this.onZoneUpdateListener = onZoneUpdateListener;
  }

  @Override
  public void zonesUpdated(ZoneUpdateEvent event) {
    handler.post(new Runnable() {
      public void run() {
        Log.i(TAG, "zones updated");
        if (onZoneUpdateListener != null) {
          Log.d(TAG, "firing zone update on " + onZoneUpdateListener);
          onZoneUpdateListener.onZoneUpdate(vehicle);
        }
      }
    });
  }

  public void setOnPaymentIncompleteListener(OnPaymentIncompleteListener onPaymentIncompleteListener) {
    this.onPaymentIncompleteListener = onPaymentIncompleteListener;
  }

  @Override
  public void paymentIncomplete(final PaymentIncompleteEvent event) {
    handler.post(new Runnable() {
      public void run() {
        Log.i(TAG, "payment incomplete");
        if (onPaymentIncompleteListener != null) {
          Log.d(TAG, "firing payment incomplete on " + onPaymentIncompleteListener);
          onPaymentIncompleteListener.onPaymentIncomplete(vehicle, event.getReason());
        }
      }
    });
  }

  public void setOnPaymentPendingListener(OnPaymentPendingListener onPaymentPendingListener) {
    this.onPaymentPendingListener = onPaymentPendingListener;
  }

  @Override
  public void paymentPending(final PaymentPendingEvent event) {
    handler.post(new Runnable() {
      public void run() {
        Log.i(TAG, "payment pending");
        if (onPaymentPendingListener != null) {
          Log.d(TAG, "firing payment pending on " + onPaymentPendingListener);
          onPaymentPendingListener.onPaymentPending(vehicle, event.getReason());
        }
      }
    });
  }

  /**
   * A null listener is rejected with NullPointerException; use removeOnVehicleMessageListener to
   * clear it.
   */
  public void setOnVehicleMessageListener(OnVehicleMessageListener listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    onVehicleMessageListener = listener;
  }

  /**
   * Clears the slot only when the given listener is the one stored, so a late remove from an old
   * listener does not drop a newer one.
   */
  public void removeOnVehicleMessageListener(OnVehicleMessageListener listener) {
    if (onVehicleMessageListener == listener) {
      onVehicleMessageListener = null;
    }
  }

  @Override
  public void messageReceived(final VehicleMessageEvent event) {
    handler.post(new Runnable() {
      public void run() {
        Log.i(TAG, "received message: " + event.getMessage().getText());
        // With no listener registered, the message text goes to a background notification instead,
        // so it is never silently dropped.
        if (onVehicleMessageListener != null) {
          Log.d(TAG, "firing message receipt on " + onVehicleMessageListener);
          onVehicleMessageListener.onMessageReceived(event.getMessage());

        }
        else{
          backgroundNotifier.postMessageNotification(event.getMessage().getText());
        }
      }
    });
  }

  /**
   * Rejects null with NullPointerException; clearing goes through removeOnJobStatusListener, which
   * only clears a matching instance.
   */
  public void setOnJobStatusListener(OnJobStatusListener onJobStatusListener) {
    if (onJobStatusListener == null) {
      throw new NullPointerException();
    }
    this.onJobStatusListener = onJobStatusListener;
  }

  public void removeOnJobStatusListener(OnJobStatusListener listener) {
    if (onJobStatusListener == listener) {
      onJobStatusListener = null;
    }
  }

  @Override
  public void statusChanged(final JobStatusEvent event) {
    handler.post(new Runnable() {
      private static final String TAG = "TranAir#statusChanged runnable";

      public void run() {
        Job job = event.getJob();
        String jobNo = job.getJobNo();
        // Jobs without a number are logged as "<default>" so the log line never shows null.
        if (jobNo == null) {
          jobNo = "<default>";
        }
        Log.i(TAG, "(JobStatusEvent:" + event.hashCode() + ") job " + jobNo + " status changed to " + job.getStatus());

        if (onJobStatusListener != null) {
          Log.d(TAG, "(TranAirApplication:" + TranAirApplication.this.hashCode() + ") firing job status change on " + onJobStatusListener);
          onJobStatusListener.onJobStatus(vehicle, job);
        }
        else{
          backgroundNotifier.postJobStatusNotification(job);
        }

      }
    });
  }

  /**
   * Asks for a fine-accuracy provider, allows cost and high power, and does not require altitude,
   * bearing or speed.
   */
  private static Criteria createFineCriteria() {
    Criteria c = new Criteria();
    c.setAccuracy(Criteria.ACCURACY_FINE);
    c.setAltitudeRequired(false);
    c.setBearingRequired(false);
    c.setSpeedRequired(false);
    c.setCostAllowed(true);
    c.setPowerRequirement(Criteria.POWER_HIGH);
    return c;
  }

  private final LocationListener locationListener = new LocationListener() {
    // Every fix also marks GPS as connected, even after a disabled or unavailable report.
    public void onLocationChanged(Location location) {
      updateCurrentPosition(location);
      gpsConnected = true;
    }

    public void onProviderDisabled(String provider) {
      // Only the disabling of the selected provider marks GPS as lost here, but any provider being
      // enabled marks it as connected again.
      if (TranAirApplication.this.provider.equalsIgnoreCase(provider)) {
        gpsConnected = false;
      }
    }

    public void onProviderEnabled(String provider) {
      gpsConnected = true;
    }

    // Any status other than AVAILABLE, from any provider, marks GPS as not connected.
    public void onStatusChanged(String provider, int status, Bundle extras) {
      gpsConnected = (status == LocationProvider.AVAILABLE);
    }
  };

  public boolean isGPSConnected() {
    return gpsConnected;
  }

  /**
   * A null location, such as a missing last known fix, is ignored. Otherwise the fix moves the
   * static position, derives distance, heading and speed, adds to the odometer, updates the
   * vehicle, and sends a report every 500 m.
   */
  private void updateCurrentPosition(Location location) {
    float results[] = new float[3];

    if (location != null) {
      double prevLat = currentLatitude;
      double prevLng = currentLongitude;

      currentLatitude = location.getLatitude();
      currentLongitude = location.getLongitude();

      // The array receives distance in metres at [0], initial bearing at [1] and final bearing at
      // [2], in degrees from -180 to 180.
      Location.distanceBetween(prevLat, prevLng, currentLatitude, currentLongitude, results);

      float distanceThisFix = results[0];
      int heading = 0;

      // convert the bearing
      double bearing = results[2];
      // The final bearing is rounded to the nearest of eight 45° headings; for example -100° falls
      // in -112.5..-67.5 and gives 270, and 170° gives 180.
      if (bearing >= 0) {
        if ((bearing >= 0) && (bearing < 22.5)) {
          heading = 0;
        } else if ((bearing >= 22.5) && (bearing < 67.5)) {
          heading = 45;
        } else if ((bearing >= 67.5) && (bearing < 112.5)) {
          heading = 90;
        } else if ((bearing >= 112.5) && (bearing < 157.5)) {
          heading = 135;
        } else if ((bearing >= 157.5) && (bearing <= 180)) {
          heading = 180;
        }
      } else {
        if ((bearing >= -180) && (bearing < -157.5)) {
          heading = 180;
        } else if ((bearing >= -157.5) && (bearing < -112.5)) {
          heading = 225;
        } else if ((bearing >= -112.5) && (bearing < -67.5)) {
          heading = 270;
        } else if ((bearing >= -67.5) && (bearing < -22.5)) {
          heading = 315;
        } else if ((bearing >= -22.5) && (bearing < 0)) {
          heading = 0;
        }
      }

      // the first two readings from the gps may be bogus
      if (gpsLoad < 2) {
        distanceThisFix = 0;

        gpsLoad++;
      }

      distanceSinceLastUpdate += distanceThisFix;

      // Speed from m/s to km/h, then to mph when metric is off; for example 20 m/s gives 72 km/h
      // or about 44.7 mph.
      float speed = (float) (MS_TO_KMH * location.getSpeed());

      if (!TranAirSettings.isMetricEnabled()) {
        speed *= KM_TO_MILES;
      }

      // Readings over 150 (km/h or mph, whichever applies) are treated as stationary and sent as
      // 0.
      if (speed > 150) {
        speed = 0;
      }

      // Moves under one metre are not added; otherwise the distance is added in km or in miles,
      // for example 500 m adds 0.5 km or about 0.31 miles.
      if (distanceThisFix >= 1) {
        if (TranAirSettings.isMetricEnabled()) {
          Vehicle.incrementOdometer(distanceThisFix / 1000.0f);
        } else {
          Vehicle.incrementOdometer(.621371e-3f * distanceThisFix);
        }
      }
      // The zones sent are those that contain the new position, found by a linear scan of the
      // stored zones.
      Vehicle.getInstance().setLocation(this, currentLatitude, currentLongitude, (int) speed, heading, getZonesContaining(new GeoPoint(currentLatitude, currentLongitude)));
      // Once more than 500 m have built up since the last report, a report tagged 'D' is sent and
      // the count restarts.
      if (distanceSinceLastUpdate > 500) {
        distanceSinceLastUpdate = 0;

        vehicle.sendGpsUpdate(this, 'D');
      }
    }
  }

  void registerLocationListener() throws GpsException {
    // Picks the best enabled provider matching the fine criteria; if none exists, GpsException is
    // thrown and no updates are requested.
    provider = locationManager.getBestProvider(createFineCriteria(), true);

    if (provider == null) {
      Log.w("GPS", "GPS provider is null");
      throw new GpsException("No GPS provider available.");
    } else {
      Log.d("GPS", "got GPS provider");

      // Fixes are requested every 30 seconds with no minimum distance, and go to locationListener.
      locationManager.requestLocationUpdates(provider, GPS_UPDATE_INTERVAL, 0, locationListener);

      Location location = locationManager.getLastKnownLocation(provider);

      // Feeds the cached fix in straight away so position and zones are set before the first live
      // update.
      updateCurrentPosition(location);
    }
  }

  public void unregisterLocationListener() {
    locationManager.removeUpdates(locationListener);
  }

  public String getProvider() {
    return provider;
  }

  /**
   * Listen for changes to the network connection
   */
  public void addOnNetworkStateChangeListener(OnNetworkStateChangeListener listener) {
    if (listener != null) {
      onNetworkStateChangeListeners.add(listener);
    } else {
      Log.e(TAG, "Null listener passed to addOnNetworkStateChangeListener!", new NullPointerException());
    }
  }

  /**
   * Stop listening for changes to the network connection
   */
  public void removeOnNetworkStateChangeListener(OnNetworkStateChangeListener listener) {
    if (listener != null) {
      onNetworkStateChangeListeners.remove(listener);
    } else {
      Log.e(TAG, "Null listener passed to removeOnNetworkStateChangeListener!", new NullPointerException());
    }
  }

  /**
   * The listener set is copy-on-write, so listeners may add or remove themselves during this loop
   * without breaking the iteration.
   */
  private void notifyListenersOnNetworkStateChange() {
    for (OnNetworkStateChangeListener listener : onNetworkStateChangeListeners) {
      listener.onNetworkStateChange();
    }
  }

  private void onNetworkConnected() {
    networkConnectionStatus = true;
    notifyListenersOnNetworkStateChange();
  }

  private void onNetworkDisconnected() {
    networkConnectionStatus = false;
    notifyListenersOnNetworkStateChange();
  }

  public boolean isNetworkConnected() {
    return networkConnectionStatus;
  }

  public boolean canReachBackend() {
    return connectedToBackendSuccessfully;
  }

  /**
   * A failed backend exchange makes isOnline() false even while the network flag stays true;
   * listeners are told either way.
   */
  public void onTallemexBackendDataError() {
    connectedToBackendSuccessfully = false;
    notifyListenersOnNetworkStateChange();
  }

  public void onTallemexBackendDataSuccess() {
    connectedToBackendSuccessfully = true;
    notifyListenersOnNetworkStateChange();
  }

  /**
   * @return true if the application is able to reach the TranAir backend, otherwise false.
   */
  public boolean isOnline() {
    // All three must hold: the comm system was created by initialize(), the network is up, and the
    // last backend exchange succeeded.
    return ((commSystem != null) && networkConnectionStatus && connectedToBackendSuccessfully);
  }

  @Override
  public void onConnected() {

    Log.d("DEBUG", "Network changed to connected");
    // Both flags are set before listeners are notified, as in onDisconnected.
    networkConnectionStatus = true;
    connectedToBackendSuccessfully = true;

    Log.d("DEBUG", "starting HttpGetter with url:" + TranAirSettings.getHostIp() + "/message/" + TranAirSettings.getInstallUuid());

    onNetworkConnected();
  }

  /**
   * Clears both flags so isOnline() turns false at once, then notifies listeners through
   * onNetworkDisconnected().
   */
  @Override
  public void onDisconnected() {
    Log.d("DEBUG", "Network changed to disconnected");
    networkConnectionStatus = false;
    connectedToBackendSuccessfully = false;
    onNetworkDisconnected();
  }

  public int getSignalStrength() {
    return signalStrengthValue;
  }

  public void noCommunication() {
    Toast.makeText(this, "Please try again. No reception", Toast.LENGTH_SHORT).show();
  }

  /**
   * Define and enable the connection to the TranAir backend.
   * 
   * @throws MalformedURLException
   */
  void startNetwork() throws MalformedURLException {
    String hostIP = TranAirSettings.getHostIp();
    // Only an empty host string is rejected here.
    if ((hostIP != null) && hostIP.isEmpty()) {
      throw new RuntimeException("Attempted to start network with no Host IP!");
    }

    Log.d("DEBUG", "startNetworkHttp()");

    String senderURL = hostIP + "/message";

    Log.d("DEBUG", "creating HttpSender with url: " + senderURL);
    // Messages are sent to host + "/message", and received from host + "/message/" + install UUID;
    // restartNetwork removes the two by these exact strings, so they must stay the same.
    HttpSender sender = new HttpSender(senderURL);
    sender.start();
    commSystem.addSender(sender);

    String getterURL = hostIP + "/message/" + TranAirSettings.getInstallUuid();
    Log.d("DEBUG", "starting HttpGetter with url:" + getterURL);
    HttpGetter getter = new HttpGetter(getterURL, TranAirApplication.GETTER_BUFFER_SIZE);

    commSystem.addGetter(getter);
    // The vehicle is registered as the getter's receive listener before start, so incoming backend
    // messages go straight into the Vehicle.
    getter.addOnReceiveListener(vehicle);
    getter.start();

    // The START message is queued after start(), and this object then watches the getter's state
    // machine through onTransition and onNoTransition.
    getter.enqueueMessage(Getter.START);
    getter.addStateObserver(this);

    httpGetter = getter;

    // The network is marked up as soon as sender and getter are set up, without waiting for a
    // first exchange.
    onNetworkConnected();

  }

  /**
   * Marks the network down, removes the current getter and sender by their URLs, then builds new
   * ones through startNetwork().
   */
  void restartNetwork() throws MalformedURLException {

    onNetworkDisconnected();

    if ((TranAirSettings.getHostIp() != null) && TranAirSettings.getHostIp().isEmpty()) {
      throw new RuntimeException("Attempted to restart network with no Host IP!");
    }

    httpGetter = null;
    TACommSystem.getInstance(this).removeGetter(TranAirSettings.getHostIp() + "/message/" + TranAirSettings.getInstallUuid());
    TACommSystem.getInstance(this).removeSender(TranAirSettings.getHostIp() + "/message");

    startNetwork();
  }

  /**
   * The extra listener is added to the getter that restartNetwork just registered, so it receives
   * only messages that come after the restart.
   */
  void restartNetwork(OnReceiveListener listener) throws MalformedURLException {
    restartNetwork();
    TACommSystem.getInstance(this).getGetter(TranAirSettings.getHostIp() + "/message/" + TranAirSettings.getInstallUuid()).addOnReceiveListener(listener);
  }

  @Override
  public void onTransition(Object source, com.tallemex.state_machine.Message message, Object dest) {
  }

  @Override
  public void onNoTransition(Object source, com.tallemex.state_machine.Message message) {
  }

  /**
   * Used to set the state of devices when bluetooth is turned off and on.
   */
  private class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if ((action != null) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

          // A missing state extra reads as 0, which matches none of the cases below, so the intent
          // is ignored.
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
          switch (state) {
            case BluetoothAdapter.STATE_ON:
              DeviceManager.getInstance(getApplicationContext()).instantiateDevices(TranAirApplication.this.dasMeterListener);
              break;
            // When Bluetooth goes off, the receiver asks to turn it back on; the later STATE_ON
            // event recreates the devices.
            case BluetoothAdapter.STATE_OFF:
              if (!BluetoothAdapter.getDefaultAdapter().enable()) {
                Log.wtf(TAG, "BluetoothAdapter.getDefaultAdapter().enable() returned false!", new IllegalStateException());
              }
              break;
            case BluetoothAdapter.STATE_TURNING_OFF:
              break;
          }
        }
      }
    }
  }

  private class GpsTimerTask extends TimerTask {
    @Override
    public void run() {
      // If 4 minutes have passed since the vehicle's last GPS report, a report tagged 'T' goes out
      // and the next check is a full 4 minutes away.
      long msSinceLastUpdate = System.currentTimeMillis() - vehicle.getLastGpsUpdate();
      if (msSinceLastUpdate >= GPS_UPDATE_INTERVAL * 8) {
        vehicle.sendGpsUpdate(TranAirApplication.this, 'T');
        msSinceLastUpdate = 0;
      }

      // Re-schedule ourselves
      timer.schedule(new GpsTimerTask(), GPS_UPDATE_INTERVAL * 8 - msSinceLastUpdate);
    }
  }

  // /////////////////////////////////////////////////////////////////////////////////
  // Below this line reside handlers for messages directly from the meter
  // /////////////////////////////////////////////////////////////////////////////////

  /**
   * Handles events generated by the Meter
   */
  private final MeterListener dasMeterListener = new MeterListener() {
    private static final String TAG = "TranAirApplication$dasMeterListener";

    @Override
    public void onMeterStatistics(boolean isMetric, int totalFare, int totalExtras, int totalTaxes, int totalAmt, int totalDistance, int totalCustomer) {
    }

    @Override
    public void onRunningFare(int nFare, int nExtras) {
    }

    // The meter values have two implied decimals; for example nFare 1250 becomes 12.50. Only fare
    // and extras are stored on the job before payment starts.
    @Override
    public void onTripData(int nFare, int nExtras, int nMTATax, int nTotalTax, int nTaxableAmount, int taxableDistance) {

      if (vehicle != null) {

        Job job = TranAirActionParams.CURRENT_JOB;

        VehicleStatus status = vehicle.getStatus();
        // Payment runs only while the vehicle is ASSIGNED, LOADED or LOADED_TIME_OFF and a current
        // job exists; otherwise the trip data is ignored.
        if (((status == VehicleStatus.ASSIGNED) || (status == VehicleStatus.LOADED) || (status == VehicleStatus.LOADED_TIME_OFF)) && (job != null)) {
          Log.d(TAG, "trip ended on meter");
          Log.d(TAG, "Fare      ==> " + nFare);
          Log.d(TAG, "Extra     ==> " + nExtras);
          Log.d(TAG, "MTA Tax   ==> " + nMTATax);
          Log.d(TAG, "Total Tax ==> " + nTotalTax);
          Log.d(TAG, "TOTAL     ==> " + nTaxableAmount);

          Log.d(TAG, "note: not all of these values are set on job");

          job.setFare(new BigDecimal(nFare).movePointLeft(2));
          job.setMeterExtras(new BigDecimal(nExtras).movePointLeft(2));

          Vehicle.getInstance().pay(job);
        }
      }
    }

    @Override
    public void onMeterStatus(int eHiredState, int eErrorState, boolean isMetric) {
    }

    @Override
    public void onHiredState(int eHiredState) {
      if (vehicle == null) {
        Log.w(TAG, "vehicle was null in onHiredState()");
        BugSenseHandler.sendEvent(TAG + ": vehicle was null in onHiredState()");
      } else {

        VehicleStatus status = vehicle.getStatus();

        // CANCELLED is the default when there is no active job, so the ACCEPTED test below fails
        // in that case.
        JobStatus jobStatus = JobStatus.CANCELLED;
        if ((Vehicle.getInstance() != null) && (Vehicle.getInstance().getActiveJob() != null)) {
          jobStatus = Vehicle.getInstance().getActiveJob().getStatus();
        }

        // A loaded vehicle whose meter reports its ending state switches to time off, but only
        // when custom extras are enabled.
        if ((status == VehicleStatus.LOADED) && (eHiredState == DeviceManager.getInstance(context).getMeter().getEndingState()) && TranAirSettings.isCustomExtrasEnabled()) {
          vehicle.timeOff();
        } else if ((eHiredState == 1) || ((eHiredState == 2) && ((status == VehicleStatus.CLEAR) || (jobStatus == JobStatus.ACCEPTED)))) {

          switch (status) {
            case ASSIGNED:
              // The job is taken from the current action parameters, then from the vehicle's
              // active job; with a job the vehicle loads it and returns.
              Job job = TranAirActionParams.CURRENT_JOB;
              if (job == null) {
                job = vehicle.getActiveJob();
              }
              if (job != null) {
                vehicle.load(job);
                return;
              } else {
                Log.e(TAG, "Trip started from meter with vehicle state ASSIGNED, but no job!!!");
                BugSenseHandler.sendEvent(TAG + ": Trip started from meter with vehicle state ASSIGNED, but no job!!!");
              }
            case BUSY:
              vehicle.clear();
            case CLEAR:
              vehicle.flag();
              break;

            default:
              Log.e(TAG, "Ignoring Meter Status change in dasMeterListener!", new IllegalStateException("Status=" + status));
          }
        } else if (eHiredState == 0) {
          // A hired state of 0 asks the meter for trip data; the reply comes back through
          // onTripData, which starts payment.
          Meter meter = DeviceManager.getInstance(getApplicationContext()).getMeter();

          if (meter != null) {
            meter.requestTripData(null);
          }
        }
      }
    }

    @Override
    public void onErrorState(int errorState) {
    }

    @Override
    public void onDeviceAvailable(boolean available) {
    }
  };

  /**
   * Returns the listener that DeviceManager is given when it creates devices, so other code can
   * attach the same meter handling.
   */
  public MeterListener getMeterListener() {
    return dasMeterListener;
  }
}
