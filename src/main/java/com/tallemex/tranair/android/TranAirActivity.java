package com.tallemex.tranair.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.OnReceiveListener;
import com.tallemex.comm_system.android.HttpGetter;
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
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.client.TACommSystem;
import com.tallemex.tranair.device.hal.DeviceManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class TranAirActivity extends Activity implements OnResetListener, OnVehicleMessageListener, OnReceiveListener, OnJobStatusListener {

	// BugSense API key
	private static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	
	static final String TAG = "TranAir";
	static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss";
	static final String PROVISION_FILE_NAME = "provision";
	
	/** The configuration endpoint of the server. */
	private static final String CONFIGURL = "https://api.example/TA/endpoint.php";
	
    /**
     * Both notification methods post under this one id, so a new sound notification replaces the
     * previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = R.raw.messagealert;
    
    /** One minute in mSec */
    private static final long ONE_MINUTE = 60000L;
    /** One second, in mSec */
    static final long ONE_SECOND = 1000L;
    /** Five seconds, in mSec */
    static final long FIVE_SECONDS = 5 * ONE_SECOND;
	/**
	 * These values are built from strings so they are exact decimals. For example, 20.00
	 * multiplied by TIP1 gives 3.0000, because the result's scale is the sum of both scales.
	 */
	static final BigDecimal PERCENT = new BigDecimal("100");
	static final BigDecimal TIP1 = new BigDecimal("0.15");
	static final BigDecimal TIP2 = new BigDecimal("0.20");
	static final BigDecimal TIP3 = new BigDecimal("0.25");
	/**
	 * The pipe is escaped because String.split takes a regex, and a bare "|" matches the empty
	 * string, which would split between every character.
	 */
	static final String CC_DIV = "\\|";
	/** String used by {@link String#split(String)} to split by a caret. */
	static final String CCS_DIV = "\\^";
	/** Milliseconds */
	static final long CREDITCARD_TIMEOUT = 10 * 60 * ONE_SECOND;
	/** Used for seconds timeout values. */
	static final int MAX_VALUE = 60;
	static final int RIGHT = 5;
	static final int SWIPE_TIMEOUT = 5;
	static final int DIALOG_START = 0;
	static final int DIALOG_LOGON = 1;
	static final int DIALOG_WAIT = 2;
	static final int DIALOG_BOOK = 3;
	static final int DIALOG_FLAG = 4;
	static final int DIALOG_BID = 5;
	static final int DIALOG_STC = 6;
	static final int DIALOG_FARE = 7;
	static final int DIALOG_FARE_GAC = 8;
	static final int DIALOG_TRANSACTION = 9;
	static final int DIALOG_VOUCHER = 10;
	static final int DIALOG_LOADED = 11;
	static final int DIALOG_COMPLETE = 12;
	static final int DIALOG_ZONES = 13;
	static final int DIALOG_PAYMENT_INCOMPLETE = 14;
	static final int DIALOG_PAYMENT_COMPLETE = 15;
	static final int DIALOG_PAYMENT_RECENT_CC = 16;
	static final int DIALOG_MILEAGE = 17;
	static final int DIALOG_LOGOFF = 18;
	static final int DIALOG_BUSY = 19;
	static final int DIALOG_AVAILABLE = 20;
	static final int DIALOG_SEND_MESSAGE = 21;
	static final int DIALOG_NO_SHOW = 22;
	static final int DIALOG_RESET_BT = 23;
	static final int DIALOG_TOLL = 24;
	static final int DIALOG_SWIPE = 25;
	static final int DIALOG_ROAMPAY_START = 30;
	static final int DIALOG_SPLIT_PAYMENT_METHOD = 27;
	static final int DIALOG_PAYMENT_INCOMPLETE_CONFIRM = 1400;

	static final int DIALOG_INITIALIZING = 1401;
    static final int DIALOG_DOWNLOAD_PROGRESS = 50;

	static final int CENTER = Gravity.CENTER;
	private static final int REQUEST_LOGON = 1;
	static final int REQUEST_OPTIONS = 2;
	static final int REQUEST_CLEAR = 3;
	public static final int REQUEST_JOB_OFFERED = 3;
	static final int REQUEST_CLEAR_MAP = 4;
	static final int REQUEST_PICKUP_MAP = 5;
	static final int REQUEST_DROPOFF_MAP = 6;
	static final int REQUEST_FARE = 600;
	static final int REQUEST_VOUCHER = 601;
	static final int REQUEST_TIP = 602;
	static final int REQUEST_TOLL = 603;
	static final int REQUEST_ROAMPAY = 604;
	static final int REQUEST_INPUT_CARD_AMOUNT = 605;
	static final int REQUEST_INPUT_SPLIT_ACCOUNT = 606;
	
	static final int RESULT_REMAINING_TRIP = 9;
	static final int RESULT_GAC = 10;
	static final int RESULT_GAC_INAPP = 11;
	public static final int RESULT_COMPLETE = 100;
	public static final int RESULT_NO_SHOW = 101;
	static final int RESULT_LOGOFF = 199;
		
	public static final int delay = 300; 
	
	/** Used to vibrate. */
	Vibrator feedback;
	/** A simple progress dialog. */
	AlertDialog progDialog;
	/** A configuration helper. */
	ConfigHelper mHelper = null;
	
	/** General use package manager */
	PackageManager mPackageManager = null;
	
	public static final DecimalFormat latlongFormat = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
	/**
	 * Zero-padded to two places, so 3.5 formats as "$3.50". latlongFormat keeps up to six decimals
	 * and drops trailing zeros, so 44.50 formats as "44.5".
	 */
	static final NumberFormat fareFormat = new DecimalFormat("$0.00");
	
	/** The keep-alive task runs while this is true; set it to false to stop the task. */
	static volatile boolean keepAliveRunning = true;
	/**
	 * This field is static, so one keep-alive thread serves every activity instance. It is only
	 * assigned in onCreate, so once started it stays non-null, and clearing keepAliveRunning does
	 * not lead a later onCreate to start a new thread.
	 */
	private static Thread radioKeepAlive = null;

	/** Opens a connection to the configuration endpoint every ten seconds to keep the radio awake. */
	private final static Runnable radioKeepAliveTask = new Runnable(){
		public void run() {
			// The flag is checked once per pass, so after it is set to false the thread can still
			// run for up to one more ten-second sleep.
			for( ; keepAliveRunning ; ) {
				
				String configUrl = TranAirSettings.getEndpoint(CONFIGURL);
				try {
					URL url = new URL(configUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					urlConnection.disconnect();
					TACommSystem.isInitialized();
				} catch (MalformedURLException e) {
					Log.e("KEEP_ALIVE", "Apparently \"" + configUrl + "\" is a malformed URL...", e);
				} catch (IOException e) {
					Log.e("KEEP_ALIVE", "IOException caught when trying to connect to " + configUrl, e);
				}
				
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					//graceful exit
					Log.e("KEEP_ALIVE", "Thread interrupted!", e); 
					// The interrupt flag is restored before leaving the loop, so the thread ends
					// with its interrupted status still set.
					Thread.currentThread().interrupt();
					break;
				}
				
			}
		}
	};

	/** Bluetooth Adapter */
	BluetoothAdapter mBluetoothAdapter;
	/** To manage notifications */
	private NotificationManager mNotificationManager;
	
	/** Reference to our application */
	TranAirApplication getTranAirApp(){
		return (TranAirApplication) getApplication();
	}
	
	private boolean paused;
		
	public static final int VIB_TIME = 100;
	
	private final ClientListener clientListener = new ClientAdapter() {

		@Override
		public void onClientState(Client c, ClientState state) {
		
			// When a client becomes READY, the meter state is applied again using the same rule as
			// onResume.
			if (state == ClientState.READY){

				Meter meter = DeviceManager.getInstance(TranAirActivity.this).getMeter();
				
				if (meter != null){
					/* if the meter pings on hire, follow the meter state intended
					 * by this activity */
					if (TranAirSettings.isPingOnHiredEnabled()){
						meter.setEnabled(getIntendedMeterEnableState(), null);
					}
					/* otherwise, keep the meter powered up and waiting for input */
					else {
						meter.setEnabled(true, null);
					}
				}
				
			}
			
		}
		
		@Override
		public void onConnectorState(Client c, ConnectorState state) {
			if (state == ConnectorState.CONNECTING_PAUSED) {
				showBluetoothPausedDialog(c);
			} else if (state == ConnectorState.CONNECTED) {
				
				// get devices
				Printer printer = DeviceManager.getInstance(TranAirActivity.this).getPrinter();
				if (printer != null && printer instanceof BluetoothDriver) {
					final BluetoothDriver<?> driver = (BluetoothDriver<?>) printer;
					if (driver.isBridgeModeSupported()) {
						// set bridge mode state, but don't use a response handler -- we don't care if anything happens with it
						driver.setBridgeMode(true, null);
					}
				}
				
				Meter meter = DeviceManager.getInstance(TranAirActivity.this).getMeter();
				if (meter != null){
					// The third argument follows the ping-on-hire setting, matching how setEnabled
					// is chosen.
					meter.setConfig(false, false, TranAirSettings.isPingOnHiredEnabled());
				}
				
			}
		}

	};

	/** This method returns whether the meter should be <b>ON</b> or <b>OFF</b>
	 * based on actions performed in this activity and any children that override
	 * this method.
	 *
	 * By default, this method returns <code>false</code> because most
	 * {@link TranAirActivity} instances reflect the "clear" status, i.e. waiting
	 * for a job without serving a customer, which corresponds to a meter
	 * that is off.
	 *
	 * @return Whether the meter should be enabled or disabled in this state.
	 */
	boolean getIntendedMeterEnableState(){
		return false;
	}

	private void showBluetoothPausedDialog(final Client c) {
		// Dialogs must be built on the UI thread; runOnUiThread posts the work there when it is
		// called from another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final AlertDialog.Builder b = new AlertDialog.Builder(
						TranAirActivity.this).setTitle("Bluetooth Connection Problem")
						.setMessage("Could not connect to device at " + c.getAddress()
						+ ".\nPlease ensure the device is ready and try again.").setPositiveButton(
								"Try Again", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {								
								c.resume();
							}
						}).setCancelable(false);
				
				if (getTranAirApp().isTestingMode()) {
					
					b.setNegativeButton("Stop Trying", null);
				}
				
				b.show();
			}
		});
	}

	/** The handler that shows a received vehicle message. */
	private final Handler myMessageDialogHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			// we don't want the runnable to fire an activity when in a paused state 
			if (!paused) {
					
				setMessageSound();
				
				String alert = "New Message: \n" + message.obj;
				
				TextView tv = new TextView(TranAirActivity.this);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize()*2);
				tv.setText(alert);
				AlertDialog.Builder alertbox = new AlertDialog.Builder(TranAirActivity.this).setView(tv).setPositiveButton("Dismiss", null);
				alertbox.show();
				
				// check for the results
				String msg = (String) message.obj;
				// Only these three prefixes close the progress dialog; all other messages leave it
				// showing.
				if (msg != null && (
						msg.startsWith("Invalid PIN") || 
						msg.startsWith("Not Activated!") || 
						msg.startsWith("Not assigned") ) ) {
					// close the progress dialog if it's happening
					if (progDialog != null && progDialog.isShowing()) {
						progDialog.cancel();
					}
				}
				
			}
		}
	};
	
	/**
	 * This undoes the listener registrations made in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(getClass().getSimpleName(), "#onStop");
		final HttpGetter getter = ((TranAirApplication) getApplication()).httpGetter;
		if (getter != null){
			getter.removeOnReceiveListener(this);
		}
		final TranAirApplication tranairApp = getTranAirApp();
		tranairApp.removeOnJobStatusListener(this);
		tranairApp.removeOnVehicleMessageListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(getClass().getSimpleName(), "#onStart");
		
		
		// set the screen orientation to landscape
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		final TranAirApplication ctx = getTranAirApp();
		// Listeners registered here with the application are undone in onStop only for the
		// job-status and vehicle-message ones.
		ctx.setOnResetListener(this);
		// An optional listener is registered only if the subclass implements its interface;
		// otherwise null is passed.
		ctx.setOnVehicleStatusListener((this instanceof OnVehicleStatusListener) ? (OnVehicleStatusListener) this : null);
		ctx.setOnBookingListener((this instanceof OnBookingListener) ? (OnBookingListener) this : null);
		ctx.setOnZoneUpdateListener((this instanceof OnZoneUpdateListener) ? (OnZoneUpdateListener) this : null);
		ctx.setOnPaymentIncompleteListener((this instanceof OnPaymentIncompleteListener) ? (OnPaymentIncompleteListener) this : null);
		ctx.setOnPaymentPendingListener((this instanceof OnPaymentPendingListener) ? (OnPaymentPendingListener) this : null);
		ctx.setOnVehicleMessageListener(this);
		ctx.setOnJobStatusListener(this);
        // Get an instance of the NotificationManager service
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // important. otherwise there will be no dialog
        final HttpGetter getter = ((TranAirApplication) getApplication()).httpGetter;
        // httpGetter may be null at this point; when it is present, the listener added here is
        // removed in onStop.
        if (getter != null){
        	getter.addOnReceiveListener(this);
        }
        
	}
	
	/** Called when a job's status changes; opens the job screen for an offered job. */
	@Override
	public void onJobStatus(final Vehicle v, final Job job) {

		if (job.getStatus() == JobStatus.OFFERED) {

			final Vibrator myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			myVib.vibrate(200);
			// The job goes into a static field; only its description travels in the intent.
			TranAirActionParams.OFFERED_JOB = job;
			Intent intentJob = new Intent(this, JobActivity.class);
			intentJob.putExtra("description", job.getDescription());
			startActivityForResult(intentJob, REQUEST_JOB_OFFERED);
			
			setNotificationSound();

        }
        else if (getTranAirApp().isTestingMode()) {

        }
	}

	void setNotificationSound() {

		CharSequence tickerText = "";
		long when = System.currentTimeMillis();

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, MainActivity.launcherIntent(this), 0);

		Notification notification = new Notification(0, tickerText, when);

		notification.setLatestEventInfo(this, "", tickerText, contentIntent);
		
		String sndString = "android.resource://" + getPackageName() + "/" + R.raw.roger;
		notification.sound = Uri.parse(sndString);

		// Vibration pattern
		notification.vibrate = new long[] { 0, 100, 200, 300 };

		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	void setMessageSound() {

		CharSequence tickerText = "";
		long when = System.currentTimeMillis();

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, MainActivity.launcherIntent(this), 0);

		Notification notification = new Notification(0, tickerText, when);

		notification.setLatestEventInfo(this, "", tickerText, contentIntent);
		
		String sndString = "android.resource://" + getPackageName() + "/" + R.raw.message;
		notification.sound = Uri.parse(sndString);

		// Vibration pattern
		notification.vibrate = new long[] { 0, 100, 200, 300 };

		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	void clearNotification() {

		// cancelAll clears every notification this app has posted, not only NOTIFICATION_ID.
		mNotificationManager.cancelAll();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Returning here skips BugSense and the keep-alive thread. Subclass code after
		// super.onCreate still runs, so it has to check isFinishing() itself.
		if (!getTranAirApp().isInitialized()){
			finish();
			return;
		}
		Log.w("Lifecycle",this + " created");
		
		//App UID for BugSense
		BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);
		
		feedback = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);

		// start the background keep-alive task if it isn't running yet
		if (radioKeepAlive == null){ // true, we've never started the thread!
			keepAliveRunning = true;
			radioKeepAlive = new Thread(radioKeepAliveTask);
			radioKeepAlive.start();
		}
		
	}

	@Override
	protected void onResume() {
		paused=false;
		super.onResume();

		// if there is still an offered job, show it again
		// except if we're on the JobActivity we don't want a loop. duh.
		if (!getClass().equals(JobActivity.class)) {
			Job suggestedJob = Vehicle.getInstance().getOfferedJob();
			if (suggestedJob != null) {
				TranAirActionParams.OFFERED_JOB = suggestedJob;
				Intent intentJob = new Intent(this, JobActivity.class);
				intentJob.putExtra("description", suggestedJob.getDescription());
				startActivity(intentJob);
			}
		}


		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			
		// Listeners are added here and removed in onPause, so only the resumed activity gets
		// client callbacks. A client that paused while this screen was away gets its dialog right
		// away.
		Collection<Client> clients = DeviceManager.getInstance(this).getClients();
		for (Client c: clients){
			c.addListener(clientListener);
			if (c.getRemoteState() == ConnectorState.CONNECTING_PAUSED){
				showBluetoothPausedDialog(c);
			}
		}
		
		final Meter meter = DeviceManager.getInstance(TranAirActivity.this).getMeter();
		// unless explicitly disabled, we want to ensure the meter is "on" whenever we move between TranAirActivity Views.
		if (meter != null){
			// but try to honor the setting to save starting the meter unnecessary times
			if (TranAirSettings.isPingOnHiredEnabled()){
				meter.setEnabled(getIntendedMeterEnableState(), null);
			}
			// otherwise just start the meter on every TranAirActivity that is showing
			else {
				meter.setEnabled(true, null);
			}
		}
		
	}

	@Override
	protected void onPause() {
		paused=true;

		// This removes the listener added in onResume.
		final Collection<Client> clients = DeviceManager.getInstance(this).getClients();
		for (Client c: clients){
			c.removeListener(clientListener);
		}

		super.onPause();
	}
	
	/** Returns to {@link MainActivity2} on reset and reopens the screen that fits
	 * the current vehicle status.
	 */
	@Override
	public void onReset() {
		// The exception is only logged, to record the call stack; it is never thrown.
		Log.w("TranAirActivity#onReset()", new RuntimeException("all your activity stack are belong to us"));
		// return to the main activity on reset
		Intent myIntent = new Intent(this, MainActivity2.class);
		// CLEAR_TOP finishes the activities above an existing MainActivity2. SINGLE_TOP reuses
		// that instance instead of creating a new one.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.putExtra("start", true);
		startActivity(myIntent);
		
		final Vehicle vehicle = Vehicle.getInstance();
		final Job job = vehicle.getJob();
		try {
			removeDialog(DIALOG_START);
		} catch(IllegalArgumentException iae) { /* dialog already gone */ }
		switch (vehicle.getStatus()) {
		case BUSY:
			Intent intentBusy = new Intent(this, ClearActivity.class);
			startActivityForResult(intentBusy, REQUEST_CLEAR);
			break;
		case CLEAR:
			// A CLEAR vehicle that still has a job opens nothing here.
			if (job == null) {
				Intent intentClear = new Intent(this, ClearActivity.class);
				startActivityForResult(intentClear, REQUEST_CLEAR);
			}
			break;
		case OFF:
			Intent intentLogon = new Intent(this, LoginActivity.class);
			startActivityForResult(intentLogon, REQUEST_LOGON);
			break;
		case ASSIGNED:
			// ClearActivity is started first so that JobAcceptActivity sits above it on the back
			// stack.
			if (job != null && 
					job.getStatus() == JobStatus.ACCEPTED) {
				startActivity(new Intent(this, ClearActivity.class));				
				startActivity(new Intent(this, JobAcceptActivity.class));
			}
			break;
		case LOADED:
		case LOADED_TIME_OFF:
			if (job != null && (job.getStatus() == JobStatus.LOADED ||
					job.getStatus()==JobStatus.SOON_TO_CLEAR)) {
				startActivity(new Intent(this, ClearActivity.class));	
				startActivity(new Intent(this, JobAcceptActivity.class));
			}
			break;
		default:
			Log.e(TAG, "Unexpected case: vehicle.getStatus() == " + vehicle.getStatus());
			break;
		}
	}
	
	
	@Override
	public void onMessageReceived(VehicleMessage message) {
		
		// put the message text in the handler message
		Message m = new Message();
		m.obj = message.getText();
		// pass the text to the handler to show it in the gui
		myMessageDialogHandler.sendMessage(m);
	}

	
	void alertbox(String title, String mymessage) {
		new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title)
				.setCancelable(true).setNeutralButton(android.R.string.cancel, null).show();
	}
	
	/** Consume long presses of the search key. */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.onKeyLongPress(keyCode, event);
		}
	}

	void timedOut() {
		Toast.makeText(this, "Timed out...", Toast.LENGTH_SHORT).show();
	}

	/** Removes the wait dialog once it has timed out. */
	private final Runnable waitTimeout = new Runnable() {
		@Override
		public void run() {
			try {
				removeDialog(DIALOG_WAIT);
			} catch (IllegalArgumentException iae) { /* dialog already gone */ }
			timedOut();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		try {
			switch (id) {
			case DIALOG_START: {
				progDialog = new SelfAnimatingProgressDialog("Please wait",
						"Syncing with server...", TranAirActivity.MAX_VALUE,
						this);
				dialog = progDialog;
				break;
			}
			case DIALOG_WAIT: {
				// 1 * 60 * 1000 = 60000 ms, which is the same as ONE_MINUTE. This runs only when
				// the dialog is created, so waitTimeout's removeDialog is what lets the next
				// showDialog post a fresh timeout.
				getTranAirApp().getHandler().postDelayed(waitTimeout, 1 * 60 * 1000);
				ProgressDialog progDialog = ProgressDialog.show(this, null, "Waiting...",
						true, false);
				dialog = progDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			}
		} catch (WindowManager.BadTokenException bte) {
			// Activity's default onCreateDialog returns null for ids it does not know, so a
			// BadTokenException here leaves no dialog.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// The dialog instance is reused between shows, so its animation is reset each time it is
		// prepared.
		if(dialog instanceof SelfAnimatingProgressDialog) {

			((SelfAnimatingProgressDialog)dialog).reset();
		
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Hook for changes of the network state; does nothing by default.
	 */
	public void onNetworkStateChange(){
		
	}

	/**
	 * Each activity keeps its own dialog, which is dismissed when the activity is destroyed.
	 */
	private ProgressDialog getterFailDialog;
	
	protected final Handler getterFailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// don't show network unavailable dialog on some of the screens ... all others is fine
			Class<? extends TranAirActivity> klass = TranAirActivity.this.getClass();
			// These screens return before the message is read, so both SHOW and HIDE are ignored
			// there.
			if (klass.equals(MainActivity2.class) || klass.equals(ConfigurationActivity.class) 
					|| klass.equals(SettingsActivity.class) || klass.equals(AdvancedOptionsActivity.class)) {
				return;
			}
			
			if (msg != null && msg.obj != null && msg.obj instanceof String) {
				String message = (String) msg.obj;
				if ("SHOW".equals(message)) {
					
					if (getterFailDialog == null) {
						getterFailDialog = new ProgressDialog(TranAirActivity.this);
						getterFailDialog.setTitle("Signal Lost");
						getterFailDialog.setMessage("Waiting for network...");
						getterFailDialog.setIndeterminate(true);
						getterFailDialog.setCancelable(false);
						try {
							// If show fails, the field is still non-null, so later SHOW messages
							// do nothing until a HIDE clears it.
							getterFailDialog.show();
						} catch(WindowManager.BadTokenException bte) {
						// NOTE: we have to make sure that showing the signal lost
						// does not disturb the use of the application
						// this is dirty but must not impair the behaviour of the app
						}
					}
					
				} else {
					if ("HIDE".equals(message) && getterFailDialog != null) {
						getterFailDialog.dismiss();
						getterFailDialog = null;
					}
				}
			}
		}
	};
	
	
	
	@Override
	public void onReceiveError(ErrorParcel error) {
		Log.d("HttpGetter", "In TranAirActivity#onReceiveError()");
		final TranAirApplication app = (TranAirApplication) getApplication();
		app.onTallemexBackendDataError();
		
		long now = System.currentTimeMillis();
		long lastPollingSuccess = TranAirActionParams.lastPollingSuccess;
		// The window is 3 * 1000 * 60 = 180000 ms. For example, if the last success was 200000 ms
		// ago, SHOW is sent; if it was 120000 ms ago, nothing is sent.
		long dtm = 3 * 1000 * 60; // max. time difference before unable to connect dialog is shown 
		
		if ((now - lastPollingSuccess) > dtm) {
			Message m = new Message();
			m.obj = "SHOW";
			getterFailHandler.sendMessage(m);
			Log.d("TranAirNET", "showing signal lost dialog");
		}
	}

	
	@Override
	public void onReceive(DataParcel data) {
		Log.d("HttpGetter", "In TranAirActivity#onReceive()");
		// A successful poll restarts the three-minute window that onReceiveError checks.
		TranAirActionParams.lastPollingSuccess = System.currentTimeMillis();
		TranAirApplication app = (TranAirApplication) getApplication();
		app.onTallemexBackendDataSuccess();
		
		Message m = new Message();
		m.obj = "HIDE";
		// HIDE is sent on every success; the handler ignores it when no dialog is showing.
		getterFailHandler.sendMessage(m);
		Log.d("TranAirNET", "hiding signal lost dialog");
	}
	
	/** Reprints the receipt. Overridden by children. */
	void reprintReceipt(){
		
		// The default always throws, so any subclass that offers reprinting must override this.
		throw new RuntimeException("You forgot to implement TranAirActivity#reprintReceipt(), dummy!!!");
		
	}

	@Override
	protected void onDestroy() {
		if (getterFailDialog != null) {
			getterFailDialog.dismiss();
			getterFailDialog = null;
		}
		super.onDestroy();
		Log.w("Lifecycle",this + " destroyed");
	}


}
