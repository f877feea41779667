/*
 * Base for landscape map screens that keeps a notification bar of connection, cellular, Bluetooth,
 * airplane-mode, battery and GPS icons current and reacts to events raised by the application.
 * Vehicle, job, reset and backend listeners are registered with the application and the
 * communication system in onStart and removed in onStop. Broadcast receivers, location updates,
 * Bluetooth client listeners and the push-to-talk observer are attached in onResume and detached
 * in onPause. Callbacks only record state and post Runnables or Messages to Handlers created with
 * the activity, so widget and dialog changes run on the UI thread. With push-to-talk enabled, a
 * bound service connection supplies the talk service, which is fetched lazily wherever it is
 * needed and told to reconnect when it reports a disconnect.
 */
package com.tallemex.tranair.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.maps.MapActivity;
import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.NetworkConnectionStateListener;
import com.tallemex.comm_system.OnReceiveListener;
import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.bluetooth.client.ClientAdapter;
import com.tallemex.hal.bluetooth.client.ClientListener;
import com.tallemex.hal.bluetooth.client.ClientState;
import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.devices.Meter;
import com.tallemex.hal.devices.Printer;
import com.tallemex.hal.drivers.BluetoothDriver;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleMessage;
import com.tallemex.tranair.client.TACommSystem;
import com.tallemex.tranair.device.hal.DeviceManager;

import java.net.MalformedURLException;

import org.pcgod.mumbleclient.service.IServiceObserver;
import org.pcgod.mumbleclient.service.MumbleService;
import org.pcgod.mumbleclient.service.MumbleServiceConnection;
import org.pcgod.mumbleclient.service.model.Channel;
import org.pcgod.mumbleclient.service.model.User;

public abstract class NotificationBarMapActivity extends MapActivity implements
		View.OnClickListener, View.OnLongClickListener, OnResetListener,
		OnVehicleMessageListener, NetworkConnectionStateListener,
		OnVehicleStatusListener, OnReceiveListener, OnJobStatusListener,
		OnNetworkStateChangeListener {

	private static final String TAG = "TranAir#NotificationBarMapActivity";

	/**
	 * Request codes for startActivityForResult; REQUEST_CLEAR tags both the clear screen launched
	 * by onReset and the job offer screen launched by onJobStatus.
	 */
	private static final int REQUEST_LOGON = 1;
	private static final int REQUEST_CLEAR = 3;

	/**
	 * Dialog id that onReset removes before choosing a screen; the IllegalArgumentException that
	 * removeDialog can raise is ignored there.
	 */
	private static final int DIALOG_START = 0;

	/**
	 * A resource id reused as the notification id. setMessageSound and setNotificationSound both
	 * post under this single id, so a newer alert replaces an older one in the notification
	 * manager.
	 */
	private static final int NOTIFICATION_ID = R.raw.messagealert;

	private NotificationManager mNotificationManager;
	Vibrator feedback;

	/**
	 * Icon containers of the notification bar. connectionUpdateTask, batteryUpdateTask and
	 * setGPSIcon write backgrounds into them without null checks, so they must be set before the
	 * first posted task runs.
	 */
	LinearLayout connectionStatus;
	LinearLayout batteryStatus;
	LinearLayout gpsStatus;
	LinearLayout cellStatus;
	LinearLayout airplanemodeStatus;
	LinearLayout btStatus;

	/**
	 * Last airplane-mode state taken from the broadcast, read by connectionUpdateTask on the UI
	 * thread.
	 */
	private boolean airplaneMode;
	/**
	 * Raw EXTRA_LEVEL from the last battery broadcast, treated directly as a percentage by
	 * batteryUpdateTask.
	 */
	private int batteryPercentage;
	/**
	 * Non-null exactly while the signal-lost dialog is showing; getterFailHandler checks it so
	 * that a second dialog is not stacked and the shown one can be dismissed.
	 */
	private ProgressDialog getterFailDialog;
	/**
	 * Push-to-talk user captured once by onCurrentUserUpdated; the observer clears it on
	 * disconnect and on connect so that the next update captures it again.
	 */
	private Object prevUser;

	private LocationManager locationManager;

	/**
	 * Created with the activity, so it is bound to that thread's Looper; every icon update is
	 * posted here so that it runs on the UI thread.
	 */
	private final Handler theUIHandler = new Handler();

	TranAirApplication getTranAirApp;

	/* PTT: */
	MumbleServiceConnection myConnection;
	/**
	 * Talk service taken from myConnection. It stays null until binding delivers it, so most
	 * callers re-fetch it from the connection and bail out while it is still null.
	 */
	MumbleService mService;

	/**
	 * Id of the progress dialog built in onCreateDialog.
	 */
	private static final int DIALOG_RESET_BT = 20;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// Finishes before any other setup when the application reports that it is not initialized.
		if (!getTranAirApp().isInitialized()) {
			// the application did not start up properly, so there is nothing
			// to show
			finish();
			return;
		}
		Log.d("CMA_BUG", "In NotificationBarMapActivity#onCreate()");

		getTranAirApp = (TranAirApplication) getApplication();
		// Turns the adapter off when the settings disable Wi-Fi. Any RuntimeException from the
		// change is sent to BugSense and setup continues.
		if (!TranAirSettings.isWifiEnabled()) {
			Log.d(TAG, "wifi not enabled - disabling wifi adapter");
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			try {
				wifiManager.setWifiEnabled(false);
			} catch (RuntimeException e) {
				BugSenseHandler.sendException(e);
			}

		}
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		feedback = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		if (TranAirSettings.isPttEnabled()) {
			// Posting runs the lookup after onCreate has returned to the message loop, by which
			// time the subclass can have set its layout. A missing bar view is skipped.
			theUIHandler.post(new Runnable() {
				@Override
				public void run() {
					final View v = findViewById(R.id.notification_bar);
					if (v != null)
						v.setOnLongClickListener(NotificationBarMapActivity.this);
				}
			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("CMA_BUG", "In NotificationBarMapActivity#onStart()");
		// Orientation is forced again on each start, allowing either landscape direction by
		// sensor.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		final TranAirApplication app = getTranAirApp();
		app.setOnResetListener(this);
		app.setOnVehicleStatusListener(this);
		// Optional interfaces: the listener is this activity only when the concrete subclass
		// implements the interface; otherwise null is passed.
		app.setOnBookingListener(this instanceof OnBookingListener ? (OnBookingListener) this
				: null);
		app.setOnZoneUpdateListener(this instanceof OnZoneUpdateListener ? (OnZoneUpdateListener) this
				: null);
		app.setOnPaymentIncompleteListener(this instanceof OnPaymentIncompleteListener ? (OnPaymentIncompleteListener) this
				: null);
		app.setOnPaymentPendingListener(this instanceof OnPaymentPendingListener ? (OnPaymentPendingListener) this
				: null);
		app.setOnVehicleMessageListener(this);
		app.setOnJobStatusListener(this);

		final TACommSystem commSys = TACommSystem.getInstance(app);
		commSys.addNetworkConnectionStateListener(this);
		// The HTTP getter can be absent, so the receive listener is attached only when it exists;
		// onStop makes the same check before removing it.
		if (app.httpGetter != null) {
			app.httpGetter.addOnReceiveListener(this);
		}

		if (TranAirSettings.isPttEnabled()) {
			/* PTT: */
			setupConnection();
		}
	}

	final private BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A missing "state" extra counts as airplane mode off; the icon refresh is handed to
			// the UI thread.
			airplaneMode = intent.getBooleanExtra("state", false);
			theUIHandler.post(connectionUpdateTask);
		}
	};

	final private Runnable connectionUpdateTask = new Runnable() {
		@Override
		public void run() {
			// Airplane mode overrides everything: communication, cell and Bluetooth icons all show
			// off or none. Otherwise the cell icon follows isOnline, and the communication icon
			// needs both online and a reachable backend.
			if (airplaneMode) {
				airplanemodeStatus.setVisibility(View.VISIBLE);
				connectionStatus
						.setBackgroundResource(R.drawable.communication_0);
				airplanemodeStatus
						.setBackgroundResource(R.drawable.airplanemode_1);
				cellStatus.setBackgroundResource(R.drawable.cell_none);
				btStatus.setBackgroundResource(R.drawable.bluetooth_none);
			} else {
				airplanemodeStatus.setVisibility(View.INVISIBLE);
				if (getTranAirApp().isOnline()) {
					cellStatus.setBackgroundResource(R.drawable.cell_1);
					// check whether the backend is reachable
					if (getTranAirApp().canReachBackend()) {
						connectionStatus
								.setBackgroundResource(R.drawable.communication_1);
					} else {
						connectionStatus
								.setBackgroundResource(R.drawable.communication_0);
					}
				} else {
					cellStatus.setBackgroundResource(R.drawable.cell_0);
					connectionStatus
							.setBackgroundResource(R.drawable.communication_0);
				}

				// Three Bluetooth states: no adapter on the device, adapter disabled, adapter
				// enabled.
				final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					btStatus.setBackgroundResource(R.drawable.bluetooth_none);
				} else {
					if (mBluetoothAdapter.isEnabled()) {
						btStatus.setBackgroundResource(R.drawable.bluetooth_1);
					} else {
						btStatus.setBackgroundResource(R.drawable.bluetooth_0);
					}
				}
			}

			// postInvalidate asks each icon to redraw after its background change.
			connectionStatus.postInvalidate();
			airplanemodeStatus.postInvalidate();
			btStatus.postInvalidate();
			cellStatus.postInvalidate();
		}
	};

	private final BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Defaults to 0 when the extra is missing, which shows the empty battery icon.
			batteryPercentage = intent.getIntExtra(
					android.os.BatteryManager.EXTRA_LEVEL, 0);
			theUIHandler.post(batteryUpdateTask);
		}
	};

	private final Runnable batteryUpdateTask = new Runnable() {
		@Override
		public void run() {
			// Ranges are checked in order, so 1 gives battery_00, 2 gives battery_10 and 15 gives
			// battery_20. Values below 0 or above 100 match no branch and leave the previous icon
			// in place.
			if ((batteryPercentage >= 0) && (batteryPercentage < 2)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_00);
			} else if ((batteryPercentage > 1) && (batteryPercentage <= 10)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_10);
			} else if ((batteryPercentage > 10) && (batteryPercentage <= 20)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_20);
			} else if ((batteryPercentage > 20) && (batteryPercentage <= 40)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_40);
			} else if ((batteryPercentage > 40) && (batteryPercentage <= 60)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_60);
			} else if ((batteryPercentage > 60) && (batteryPercentage <= 80)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_80);
			} else if ((batteryPercentage > 80) && (batteryPercentage <= 100)) {
				batteryStatus.setBackgroundResource(R.drawable.battery_100);
			}

			batteryStatus.postInvalidate();
		}
	};

	@Override
	protected void onResume() {
		// Cleared before super.onResume so that callbacks arriving during resume already see this
		// screen as active.
		paused = false;
		super.onResume();

		// show a job offer that is still pending
		final Job offered = Vehicle.getInstance().getOfferedJob();
		if (offered != null) {
			TranAirActionParams.OFFERED_JOB = offered;
			final Intent intent = new Intent(this, JobActivity.class);
			intent.putExtra("description", offered.getDescription());
			startActivity(intent);
		}

		Log.d("CMA_BUG", "In NotificationBarMapActivity#onResume()");
		getTranAirApp().addOnNetworkStateChangeListener(this);
		// First refresh of the connection icons, run 100 ms after resume.
		theUIHandler.postDelayed(connectionUpdateTask, 100);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering and the battery icon is filled at once.
		registerReceiver(batteryInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		registerReceiver(airplaneModeReceiver, new IntentFilter(
				Intent.ACTION_AIRPLANE_MODE_CHANGED));

		// The GPS icon starts from the application's view of the fix and is then kept current by
		// locationListener.
		setGPSIcon(getTranAirApp().isGPSConnected());
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Updates come at most every 30 000 ms with no minimum distance, from the application's
		// provider or from the passive provider when it has none.
		locationManager.requestLocationUpdates(
				(getTranAirApp().getProvider() != null ? getTranAirApp()
						.getProvider() : LocationManager.PASSIVE_PROVIDER),
				30000, 0, locationListener);

		// The observer is registered only if the service is already bound; otherwise it stays
		// unregistered until the next resume.
		if (TranAirSettings.isPttEnabled()) {
			// Binding may not have produced a service yet. In that case the observer is not
			// registered on this resume.
			if (null == myConnection) {
				setupConnection();
			}
			if (null == mService) {
				if (null == myConnection) {
					setupConnection();
				}
				mService = myConnection.getService();
			}
			if (mService != null) {
				mService.registerObserver(myServiceObserver);
			}
		}

		// Each client gets the listener, and a client already paused while connecting shows its
		// retry dialog at once instead of waiting for the next state change.
		for (final Client client : DeviceManager.getInstance(this).getClients()) {
			client.addListener(clientListener);
			if (client.getRemoteState() == ConnectorState.CONNECTING_PAUSED) {
				showBluetoothPausedDialog(client);
			}
		}

		// With ping-on-hired enabled the meter takes the subclass's intended state; without it the
		// meter is always enabled.
		final Meter meter = DeviceManager.getInstance(this).getMeter();
		if (meter != null) {
			if (TranAirSettings.isPingOnHiredEnabled()) {
				meter.setEnabled(getIntendedMeterEnableState(), null);
			} else {
				meter.setEnabled(true, null);
			}
		}

	}

	@Override
	protected void onPause() {
		// Set first, so onMessageReceived stops showing alerts as soon as pausing begins.
		paused = true;
		super.onPause();
		Log.d("CMA_BUG", "In NotificationBarMapActivity#onPause()");
		// Drops icon updates still queued so that they do not run against a paused screen.
		theUIHandler.removeCallbacks(connectionUpdateTask);
		theUIHandler.removeCallbacks(batteryUpdateTask);
		locationManager.removeUpdates(locationListener);
		getTranAirApp().removeOnNetworkStateChangeListener(this);
		// These receivers were registered in onResume; unregistering one that is not registered
		// throws, so the two methods have to stay paired.
		unregisterReceiver(airplaneModeReceiver);
		unregisterReceiver(batteryInfoReceiver);
		if (mService != null) {
			mService.unregisterObserver(myServiceObserver);
		}
		for (final Client client : DeviceManager.getInstance(this).getClients()) {
			client.removeListener(clientListener);
		}
	}

	@Override
	protected void onStop() {
		// Undoes the registrations made in onStart and releases the push-to-talk binding.
		super.onStop();
		final TACommSystem commSys = TACommSystem
				.getInstance(getTranAirApp());
		commSys.removeNetworkConnectionStateListener(this);
		if (((TranAirApplication) getApplication()).httpGetter != null)
			((TranAirApplication) getApplication()).httpGetter
					.removeOnReceiveListener(this);

		final TranAirApplication app = getTranAirApp();

		app.removeOnJobStatusListener(this);

		if (myConnection != null) {
			myConnection.release();
		}
		app.removeOnJobStatusListener(this);
		app.removeOnVehicleMessageListener(this);
	}

	@Override
	protected void onDestroy() {
		// Sends the done-talking state before releasing the binding, while mService can still be
		// used.
		if (TranAirSettings.isPttEnabled()) {
			goBackToYourRoom();
			if (myConnection != null) {
				myConnection.release();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onConnected() {
		// Connection callbacks only schedule an icon refresh on the UI thread.
		theUIHandler.post(connectionUpdateTask);
	}

	@Override
	public void onDisconnected() {
		theUIHandler.post(connectionUpdateTask);
	}

	@Override
	public void onNetworkStateChange() {
		theUIHandler.post(connectionUpdateTask);
	}

	/**
	 * May be called from location callbacks, so the background change is posted to the UI thread.
	 */
	private void setGPSIcon(final boolean connected) {
		if (connected) {
			theUIHandler.post(new Runnable() {
				@Override
				public void run() {
					gpsStatus.setBackgroundResource(R.drawable.gps_1);
				}
			});
		} else {
			theUIHandler.post(new Runnable() {
				@Override
				public void run() {
					gpsStatus.setBackgroundResource(R.drawable.gps_0);
				}
			});
		}

	}

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(final Location loc) {
			setGPSIcon(true);
		}

		@Override
		public void onProviderDisabled(final String provider) {
			// Only the application's own provider turning off or on changes the icon.
			if (provider.equalsIgnoreCase(getTranAirApp().getProvider())) {
				setGPSIcon(false);
			}
		}

		@Override
		public void onProviderEnabled(final String provider) {
			if (provider.equalsIgnoreCase(getTranAirApp().getProvider())) {
				setGPSIcon(true);
			}
		}

		@Override
		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
			// The icon follows the status of whichever provider reported it: AVAILABLE shows GPS
			// on, anything else shows it off.
			setGPSIcon(status == LocationProvider.AVAILABLE);

		}
	};

	/**
	 * Casts the application each time, so it works before the getTranAirApp field is set in
	 * onCreate.
	 */
	TranAirApplication getTranAirApp() {
		return (TranAirApplication) getApplication();
	}

	/**
	 * Meter state used when ping-on-hired is enabled. It is false here, and subclasses can
	 * override it because it is not final.
	 */
	boolean getIntendedMeterEnableState() {
		return false;
	}

	/**
	 * Reacts to Bluetooth client changes for every client registered in onResume.
	 */
	private final ClientListener clientListener = new ClientAdapter() {
		@Override
		public void onConnectorState(final Client client,
				final ConnectorState state) {
			// A connect attempt that paused waits for the user through the retry dialog.
			if (state == ConnectorState.CONNECTING_PAUSED) {
				showBluetoothPausedDialog(client);
			} else if (state == ConnectorState.CONNECTED) {
				final Printer printer = DeviceManager.getInstance(
						NotificationBarMapActivity.this).getPrinter();
				if (printer instanceof BluetoothDriver) {
					final BluetoothDriver<?> driver = (BluetoothDriver<?>) printer;
					if (driver.isBridgeModeSupported()) {
						driver.setBridgeMode(true, null);
					}
				}
				final Meter meter = DeviceManager.getInstance(
						NotificationBarMapActivity.this).getMeter();
				if (meter != null) {
					meter.setConfig(false,
							false,
							TranAirSettings.isPingOnHiredEnabled());
				}
			}
		}

		@Override
		public void onClientState(final Client client, final ClientState state) {
			// When a client becomes ready, the meter gets the same enable rule that onResume
			// applies.
			if (state == ClientState.READY) {

				final Meter meter = DeviceManager.getInstance(
						NotificationBarMapActivity.this).getMeter();

				if (meter != null) {
					if (TranAirSettings.isPingOnHiredEnabled()) {
						meter.setEnabled(getIntendedMeterEnableState(), null);
					} else {
						meter.setEnabled(true, null);
					}
				}
			}
		}
	};

	private void showBluetoothPausedDialog(final Client client) {
		// Client callbacks may arrive off the UI thread, so the dialog is built and shown through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						NotificationBarMapActivity.this)
						.setTitle("Bluetooth Connection Problem")
						.setMessage(
								"Could not connect to device at "
										+ client.getAddress()
										+ ".\nPlease ensure the device is ready and try again.")
						.setPositiveButton("Try Again",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										// Try Again resumes the paused connect attempt; the dialog
										// cannot be cancelled, so a button is the only way out.
										client.resume();
									}
								}).setCancelable(false);
				if (getTranAirApp().isTestingMode()) {
					// In testing mode a second button dismisses the dialog without resuming the
					// client.
					builder.setNegativeButton("Stop Trying", null);
				}
				try {
					builder.show();
				} catch (final WindowManager.BadTokenException e) {
					Log.e(TAG, "Caught BTE", e);
				}
			}
		});
	}

	protected void setupPttButton(final View ptt_view) {
		// Without push-to-talk the button is disabled and removed from the layout.
		if (!TranAirSettings.isPttEnabled()) {
			ptt_view.setEnabled(false);
			ptt_view.setVisibility(View.GONE);
			return;
		}
		final String unitId = TranAirSettings.getUnitId();

		ptt_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				// On press, the service is fetched lazily; if binding has not produced it, or it
				// is not yet connected, nothing is sent. The handler returns false in every case,
				// so the touch is not consumed.
				case MotionEvent.ACTION_DOWN:
					if (null == mService) {
						if (null == myConnection) {
							setupConnection();
						}
						mService = myConnection.getService();
						if (mService == null) {
							return false;
						}
					}

					if (!mService.isConnected()) {
						Toast.makeText(NotificationBarMapActivity.this,
								"TRANsmitter service not yet connected, please wait...",
								Toast.LENGTH_LONG).show();
						return false;
					}
					try {
						// Starts the talking state. If the task cannot be built because of a
						// MalformedURLException, recording is switched off.
						new PTTMuteDeafenTask(NotificationBarMapActivity.this,
								mService, unitId,
								PTTMuteDeafenTask.ACTION.TALKING).execute();
					} catch (final MalformedURLException e) {
						Log.e(TAG,
								"MalformedURLException when trying to unmute in "
										+ NotificationBarActivity.class
												.getSimpleName() + "; UnitID: "
										+ unitId, e);
						mService.setRecording(false);
					}
					return false;
				// On release, the done-talking task is sent, with the same fallback of switching
				// recording off.
				case MotionEvent.ACTION_UP:

					try {
						new PTTMuteDeafenTask(NotificationBarMapActivity.this,
								mService, unitId,
								PTTMuteDeafenTask.ACTION.DONETALKING).execute();
					} catch (final MalformedURLException e) {
						Log.e(TAG,
								"MalformedURLException when trying to mute in "
										+ NotificationBarActivity.class
												.getSimpleName() + "; UnitID: "
										+ unitId, e);
						mService.setRecording(false);
					}
					return false;
				default:
					return false;
				}
			}

		});

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// DIALOG_RESET_BT gives an indeterminate, cancelable progress dialog; other ids go to the
		// superclass.
		if (id == DIALOG_RESET_BT) {
			return ProgressDialog.show(this, null,
					"Resetting bluetooth connection...", true, true);
		} else {
			return super.onCreateDialog(id);
		}
	}

	/* PTT: */

	@Override
	public boolean onLongClick(final View v) {
		// Returning false leaves the long click on the notification bar unconsumed.
		return false;
	}

	/**
	 * Sends the done-talking state for this unit when a service is bound. onDestroy and the
	 * connected state call it.
	 */
	void goBackToYourRoom() {
		if (mService != null) {
			final String unitId = TranAirSettings.getUnitId();
			try {
				new PTTMuteDeafenTask(this, mService, unitId,
						PTTMuteDeafenTask.ACTION.DONETALKING).execute();
			} catch (final MalformedURLException e) {
				Log.e(TAG,
						"MalformedURLException when trying to deafen in "
								+ NotificationBarMapActivity.class
										.getSimpleName() + "; UnitID: " + unitId,
						e);
				mService.setRecording(false);
			}
		}
	}

	private boolean paused;

	void setupConnection() {
		// Starts a fresh binding. getService on it can return null until binding completes, which
		// callers check.
		myConnection = new MumbleServiceConnection(this);
		myConnection.bind();
	}

	public IServiceObserver getObserver() {
		return myServiceObserver;
	}

	final IServiceObserver myServiceObserver = new IServiceObserver() {

		/**
		 * Guards against handling the same disconnect more than once.
		 */
		private boolean careAboutDisconnect = true;

		@Override
		public void onUserUpdated(final User user) throws RemoteException {
		}

		@Override
		public void onUserRemoved(final User user) throws RemoteException {
		}

		@Override
		public void onUserAdded(final User user) throws RemoteException {
		}

		@Override
		public void onMessageSent(
				final org.pcgod.mumbleclient.service.model.Message msg)
				throws RemoteException {
		}

		@Override
		public void onMessageReceived(
				final org.pcgod.mumbleclient.service.model.Message msg)
				throws RemoteException {
		}

		@Override
		public void onCurrentUserUpdated() throws RemoteException {
			// The current user is captured only once; later updates are ignored until a disconnect
			// or connect clears prevUser.
			if (prevUser == null) {
				if (mService == null) {
					if (myConnection == null) {
						setupConnection();
					}
					mService = myConnection.getService();
					if (mService == null) {
						return;
					}
				}
				prevUser = mService.getCurrentUser();
			}
		}

		@Override
		public void onConnectionStateChanged(final int state)
				throws RemoteException {
			// The service is re-fetched on every state change because the binding may have
			// completed since the last call.
			if (myConnection == null) {
				setupConnection();
			}
			mService = myConnection.getService();
			if (mService != null) {
				switch (state) {
				case 0: // disconnected
					// The first disconnect turns the flag off, so repeated disconnect reports send
					// only one reconnect request until state 3 turns it back on.
					if (careAboutDisconnect) {
						careAboutDisconnect = false;

						final Message m = new Message();
						m.obj = "Reconnecting to TRANsmitter server..";
						mToastHandler.sendMessage(m);

						prevUser = null;
						final String id = TranAirSettings.getUnitId();
						final String addr = TranAirSettings.getPttAddress();
						final String pwd = TranAirSettings.getPttPassword();
						String server;
						int port;
						// A bare host uses port 64738 and "host:5000" gives port 5000. A
						// non-numeric port falls back to port 64738.
						// Three or more parts give an empty host and port -1.
						final String[] server_and_port = addr.split(":");
						if (server_and_port.length == 1) {
							server = server_and_port[0];
							port = 64738;
						} else if (server_and_port.length == 2) {
							server = server_and_port[0];
							try {
								port = Integer.valueOf(server_and_port[1]);
							} catch (final NumberFormatException e) {
								port = 64738;
							}
						} else {
							server = "";
							port = -1;
						}

						final Intent connectionIntent = new Intent(
								NotificationBarMapActivity.this,
								MumbleService.class);
						connectionIntent
								.setAction("mumbleclient.action.CONNECT");
						connectionIntent
								.putExtra("mumbleclient.extra.HOST", server);
						connectionIntent.putExtra("mumbleclient.extra.PORT",
								port);
						connectionIntent.putExtra("mumbleclient.extra.USERNAME",
								id);
						connectionIntent.putExtra("mumbleclient.extra.PASSWORD",
								pwd);
						// The connect intent carrying host, port, unit id and password is handed
						// straight to the service's start handler, with -1 for flags and start id.
						mService.onStartCommand(connectionIntent, -1, -1);
					}
					break;

				case 1:
					break;
				case 2:
					break;
				// Once connected, a toast is shown, the disconnect guard is re-armed, the user is
				// captured again and the done-talking state is sent.
				case 3: // connected
					final Message m = new Message();
					m.obj = "TRANsmitter connected";
					mToastHandler.sendMessage(m);
					careAboutDisconnect = true;
					prevUser = null;
					goBackToYourRoom();
					break;
				}
			}
		}

		@Override
		public void onCurrentChannelChanged() throws RemoteException {
		}

		@Override
		public void onChannelAdded(final Channel channel)
				throws RemoteException {
		}

		@Override
		public void onChannelUpdated(final Channel channel)
				throws RemoteException {
		}

		@Override
		public void onChannelRemoved(final Channel channel)
				throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * Turns a Message with a String payload into a long toast on the UI thread; other payloads are
	 * ignored.
	 */
	private final Handler mToastHandler = new Handler() {
		@Override
		public void handleMessage(final Message m) {
			if (m.obj instanceof String) {
				final String toast_text = (String) m.obj;
				Toast.makeText(NotificationBarMapActivity.this, toast_text,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onReset() {
		// clear the activity stack back to MainActivity2
		final Intent intent = new Intent(this, MainActivity2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		// A null vehicle is logged and ends this screen.
		final Vehicle vehicle = Vehicle.getInstance();

		if (vehicle == null) {
			Log.wtf("IMPOSSIBRU",
					"vehicle was null in NotificationBarMapActivity#onReset()");
			finish();
		} else {
			final Job job = vehicle.getJob();

			try {
				removeDialog(DIALOG_START);
			} catch (final IllegalArgumentException e) {
				// ignore
			}
			Intent intentBusy;
			Intent intentClear;
			Intent intentLogon;

			// Chooses the screen from the vehicle status: CLEAR without a job or BUSY opens the
			// clear screen, OFF opens login, ASSIGNED with an accepted job or LOADED with a loaded
			// or soon-to-clear job stacks JobAcceptActivity above ClearActivity.
			switch (vehicle.getStatus()) {
			case CLEAR:
				if (job == null) {

					intentClear = new Intent(this, ClearActivity.class);

					startActivityForResult(intentClear, REQUEST_CLEAR);
				}
				break;

			case BUSY:
				intentBusy = new Intent(this, ClearActivity.class);

				startActivityForResult(intentBusy, REQUEST_CLEAR);

				break;

			case ASSIGNED:
				// The two starts are in this order so that JobAcceptActivity ends up on top with
				// ClearActivity beneath it.
				if (job != null && job.getStatus() == JobStatus.ACCEPTED) {
					startActivity(new Intent(this, ClearActivity.class));
					startActivity(new Intent(this, JobAcceptActivity.class));
				}
				break;

			case OFF:
				intentLogon = new Intent(this, LoginActivity.class);

				startActivityForResult(intentLogon, REQUEST_LOGON);

				break;
			case LOADED_TIME_OFF:
			case LOADED:
				if (job != null
						&& (job.getStatus() == JobStatus.LOADED || job
								.getStatus() == JobStatus.SOON_TO_CLEAR)) {
					startActivity(new Intent(this, ClearActivity.class));
					startActivity(new Intent(this, JobAcceptActivity.class));
				}
				break;

			default:
				Log.e(TAG, "Unexpected case: vehicle.getStatus() == "
						+ vehicle.getStatus());
				break;

			}
		}
	}

	@Override
	public void onMessageReceived(final VehicleMessage message) {
		// paused is set in onPause and cleared in onResume.
		if (paused) // only act when we're the most-visible activity
			return;
		// The alert sound is played through a notification before the message dialog is shown.
		setMessageSound();
		final String alert = "New Message: \n" + message.getText();

		try {
			// A BadTokenException from showing the dialog on a window that is gone is only logged.
			new AlertDialog.Builder(this).setMessage(alert)
					.setPositiveButton("Dismiss", null).show();
		} catch (final WindowManager.BadTokenException e) {
			Log.e(TAG, "Caught BTE", e);
		}
	}

	private void setMessageSound() {
		// Empty title and text mean the notification is only heard and felt; tapping it opens the
		// launcher intent.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				MainActivity.launcherIntent(this), 0);

		final Notification notification;

		final CharSequence contentTitle = "";
		final CharSequence contentText = "";
		notification = new Notification(0, contentText,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		// The sound is named by a numeric resource id in an android.resource URI for this package.
		notification.sound = Uri.parse("android.resource://" + getPackageName()
				+ "/2131034118");
		// Vibration pattern: start at once, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public void onJobStatus(final Vehicle vehicle, final Job job) {
		// Only OFFERED is handled here: the job is passed to JobActivity through
		// TranAirActionParams, its description goes in the intent, and an alert is raised.
		if (job.getStatus() == JobStatus.OFFERED) {
			// vibrate for 200ms
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
			TranAirActionParams.OFFERED_JOB = job;

			final Intent intentJob = new Intent(this, JobActivity.class);
			intentJob.putExtra("description", job.getDescription());
			startActivityForResult(intentJob, REQUEST_CLEAR);
			setNotificationSound();
		} else {
			// In testing mode, any other status throws so that it is noticed; otherwise it is
			// silently dropped.
			if (getTranAirApp().isTestingMode()) {
				throw new RuntimeException("A JobStatus bubbled to the top of "
						+ "the class hierarchy and was ignored!! ("
						+ job.getStatusDescription() + ")");
			}
		}
	}

	void setNotificationSound() {
		// Same notification as setMessageSound except for the sound resource, and posted under the
		// same id.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				MainActivity.launcherIntent(this), 0);

		final Notification notification;

		final CharSequence contentTitle = "";
		final CharSequence contentText = "";
		notification = new Notification(0, contentText,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		notification.sound = Uri.parse("android.resource://" + getPackageName()
				+ "/2131034116");
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public void onReceiveError(final ErrorParcel e) {
		Log.d("HttpGetter", "In NotificationBarMapActivity#onReceiveError()");
		((TranAirApplication) getApplication()).onTallemexBackendDataError();
		// The signal-lost dialog appears only after 180 000 ms without a successful poll. A last
		// success 200 000 ms ago shows it; one 60 000 ms ago does not.
		if ((System.currentTimeMillis() - TranAirActionParams.lastPollingSuccess) > 180000) {
			final Message m = new Message();
			m.obj = "SHOW";
			getterFailHandler.sendMessage(m);
			Log.d("TranAirNET", "showing signal lost dialog");

		}
	}

	@Override
	public void onReceive(final DataParcel d) {
		Log.d("HttpGetter", "In NotificationBarMapActivity#onReceive()");
		// Records the success time that onReceiveError measures against, then asks to hide the
		// dialog.
		TranAirActionParams.lastPollingSuccess = System.currentTimeMillis();
		((TranAirApplication) getApplication()).onTallemexBackendDataSuccess();
		final Message m = new Message();
		m.obj = "HIDE";
		getterFailHandler.sendMessage(m);
		Log.d("TranAirNET", "hiding signal lost dialog");
	}

	/**
	 * Shows or hides the signal-lost dialog on the UI thread for "SHOW" and "HIDE" messages; any
	 * other payload is ignored.
	 */
	private final Handler getterFailHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			if (msg == null || msg.obj == null || !(msg.obj instanceof String)) {
				return;
			}

			final String message = (String) msg.obj;
			if ("SHOW".equals(message)) {
				// Repeated SHOW messages while the dialog is up do nothing, and HIDE with no
				// dialog does nothing.
				if (getterFailDialog == null) {
					getterFailDialog = new ProgressDialog(
							NotificationBarMapActivity.this);
					getterFailDialog.setTitle("Signal Lost");
					getterFailDialog.setMessage("Waiting for network...");
					getterFailDialog.setIndeterminate(true);
					getterFailDialog.setCancelable(false);
					getterFailDialog.show();
				}
			} else if ("HIDE".equals(message)) {
				if (getterFailDialog != null) {
					getterFailDialog.dismiss();
					getterFailDialog = null;
				}
			}

		}
	};

}
