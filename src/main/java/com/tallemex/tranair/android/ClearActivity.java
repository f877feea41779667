/*
 * Idle screen for a logged-in vehicle: it shows the vehicle's status and a panel of buttons, using
 * a busy layout or a clear layout depending on Vehicle.getInstance().getStatus(). A tap in onClick
 * either opens another screen through an Intent, or shows a wait dialog and runs a Vehicle call
 * (busy, clear or flag) on a new thread. The resulting status change comes back through
 * onVehicleStatus, which removes that dialog and either rebuilds the layout or moves on to
 * JobAcceptActivity. onResume does the same routing for a status that changed while the screen was
 * hidden. Logging off goes through a confirmation dialog; when offline, a second confirmation ends
 * the process.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.hal.devices.Meter;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.android.utils.DateConversions;
import com.tallemex.tranair.device.hal.DeviceManager;
import com.tallemex.tranair.payment.MJM;

import java.util.List;

import org.pcgod.mumbleclient.service.MumbleService;

@SuppressLint({ "NewApi", "NewApi", "NewApi" })
public class ClearActivity extends TimerActivity implements OnVehicleStatusListener, OnBookingListener {

    // Request codes passed to startActivityForResult; onActivityResult ignores them, so they only
    // tag the launched screens.
    private static final int REQUEST_BID = 8;
    private static final int REQUEST_MESSAGE = 4;
	private static final int REQUEST_ZONES = 7;
	private static final int REQUEST_FARE = 600;
	private static final int REQUEST_BOOK = 10;
	public static final int REQUEST_FLAG = 11;

	// Re-bound on every configureLayout, because setContentView replaces the whole view tree and
	// the old TextView would no longer be on screen.
	private TextView statusView;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// The layout is built before the MJM check, so the warning dialog appears over a populated
		// screen.
		configureLayout();
		
		// This only warns and does not block. The dialog cannot be cancelled and its single OK
		// button has no listener, so the driver must acknowledge it.
		if (MJM.isMjmFleet(TranAirSettings.getFleetCode()) && MJM.isInvalidDriverId(TranAirSettings.getDriverNumber())) {
			new AlertDialog.Builder(this).setTitle("Invalid Driver ID")
					.setMessage("Your driver ID does not satisfy the requirements of the MJM gateway.  You will be unable to accept MJM fare cards.")
					.setPositiveButton("OK", null).setCancelable(false).show();
		}
	}

	public void onResume() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		super.onResume();

		// The status may have changed while the activity was paused, so the text is refreshed
		// before routing.
		statusView.setText(Vehicle.getInstance().getStatusDescription());

		final List<Job> jobs = Vehicle.getInstance().getJobs();
		Log.d("OMGWTFBBQ", jobs.size() + " jobs currently on tablet");
		for (final Job job : jobs) {
			Log.d("OMGWTFBBQ", "Job " + job.getJobNo() + " ( " + job.getStatus().name() + ")");
		}

		// Routes on the current status, in case it changed while another screen was in front.
		switch (Vehicle.getInstance().getStatus()) {

		case ASSIGNED:
		case FLAG:
		case LOADED:
		case LOADED_TIME_OFF:
			// For any of the four job statuses, control passes to JobAcceptActivity only when an
			// active job exists; with a null job nothing happens and this screen stays. Removing
			// DIALOG_WAIT clears the dialog shown by the flag button.
			final Job job = Vehicle.getInstance().getActiveJob();
			if (job != null) {
				removeDialog(DIALOG_WAIT);
				Intent jobAccept = new Intent(this, JobAcceptActivity.class);
				startActivity(jobAccept);
			}
			break;
		case BUSY:
			// BUSY and CLEAR both rebuild the layout so the busy or clear button set matches the
			// status.
			configureLayout();
			break;
		case CLEAR:
			configureLayout();
			break;
		case OFF:

			// OFF means dispatch ended the session; OK calls the inherited onReset.
			new AlertDialog.Builder(this).setMessage("You have been booked off. Please log in again.").setTitle("BOOKED OFF")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int which) {
							onReset();
						}
					}).show();

			break;
		default:
			break;
		}
	}

	// Rebuilds the content view for the current status and rewires every listener. It runs on
	// create, on resume for BUSY or CLEAR, and on BUSY or CLEAR status events, because swapping
	// layouts drops the old views along with their click listeners.
	private void configureLayout() {

		if (Vehicle.getInstance() == null) {
			Log.wtf("IMPOSSIBRU", "vehicle was null in ClearActivity#configureLayout()");
			finish();
		}

		else {

            // The busy layout offers "available" instead of the flag, busy and map buttons found
            // in the clear layout.
            if(Vehicle.getInstance().getStatus() == VehicleStatus.BUSY) {
                setContentView(R.layout.busy);

                // setSystemUiVisibility exists only from API 11, hence the version check before
                // dimming the system bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					View view = findViewById(R.id.busy);
					view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
				
				View available_view = findViewById(R.id.available);
				available_view.setOnClickListener(this);
            }
            else {
                setContentView(R.layout.clear);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    View view = findViewById(R.id.clear);
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }

				View flag_view =  findViewById(R.id.flag);
				// findViewById returns null when the inflated layout has no flag view; the flag
				// setup is then skipped.
				if(flag_view != null) {
					// The flag button works only when online and either no meter is connected or
					// unmetered trips are allowed. For example, with a meter attached and
					// unmetered trips disallowed, it gets a grey background and no listener, so
					// taps do nothing.
					if (getTranAirApp().isOnline() && (DeviceManager.getInstance(this).getMeter() == null || TranAirSettings.isAllowUnmeteredTrips()))
						flag_view.setOnClickListener(this);
					else {
						final Resources resources = getResources();
						final Drawable drawable = resources.getDrawable(R.drawable.button_300x75_grey);
						flag_view.setBackgroundDrawable(drawable);
					}
				}

                View busy_view = findViewById(R.id.busy);
                busy_view.setOnClickListener(this);

				View map_view = findViewById(R.id.map);
				map_view.setOnClickListener(this);
            }


		    // setupPttButton runs first. When PTT is disabled in settings, the button stays
		    // visible but is disabled and greyed with opaque dark-grey text.
		    View ptt_view = findViewById(R.id.ptt);
			super.setupPttButton(ptt_view);
			if (!TranAirSettings.isPttEnabled()) {
					ptt_view.setEnabled(false);
					ptt_view.setVisibility(View.VISIBLE);
					((Button) ptt_view).setTextColor(0xFF555555);
			}


			// These buttons exist in both layouts and are all dispatched by onClick.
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


			View zones_view = findViewById(R.id.zones);
			zones_view.setOnClickListener(this);

			statusView = (TextView) findViewById(R.id.current_status);
			statusView.setText(Vehicle.getInstance().getStatusDescription());

			// Fields inherited from the superclass are re-bound to the new layout's views so that
			// they refer to views actually on screen.
			waitView = (TextView) findViewById(R.id.wait_status);

			TextView currentDateView = (TextView) findViewById(R.id.current_date);
			currentDateView.setText(DateConversions.getStringForDate());

			currentTimeView = (TextView) findViewById(R.id.current_time);
			
			connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
			airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
			btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
			gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
			// Tapping the GPS indicator sends a GPS update (see onClick).
			gpsStatus.setOnClickListener(this);
			cellStatus = (LinearLayout) findViewById(R.id.cell_status);
			batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
			// Queues the connection and battery update tasks on the UI handler so they run against
			// the freshly bound views.
			theUIHandler.post(connectionUpdateTask);
			theUIHandler.post(batteryUpdateTask);
		}
	}

	// The first dialog confirms. Log Off sets RESULT_LOGOFF and shows the logging-off progress
	// dialog. When online, Vehicle.logoff() is sent and the dialog stays up until onVehicleStatus
	// sees OFF. When offline, the dialog is removed and a second dialog offers to log off anyway
	// through listener.
	private void logOff() {
		new AlertDialog.Builder(this).setMessage("Are you sure you want to log off?").setPositiveButton("Log Off", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int whichButton) {
						// Voice teardown happens only when the service is bound and PTT is
						// enabled. disconnect runs on its own thread so the UI thread is not
						// blocked.
						if (mService != null && TranAirSettings.isPttEnabled()) {
							mService.unregisterObserver(myServiceObserver);
							new Thread(new Runnable() {
								public void run() {
									mService.disconnect();
								}
							}).start();
							myConnection.release();
							Intent mumbleServiceIntent = new Intent(ClearActivity.this, MumbleService.class);
							stopService(mumbleServiceIntent);
						}

						// When ping-on-hired is enabled, the connected meter, if any, is disabled
						// before logging off.
						if (TranAirSettings.isPingOnHiredEnabled()) {
							final Meter meter = DeviceManager.getInstance(ClearActivity.this).getMeter();
							if (meter != null)
								meter.setEnabled(false, null);
						}

						// Local logoff, then finish, then the process is killed; nothing after
						// killProcess can be relied on to run.
						Vehicle.getInstance().logoff();
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				};

				setResult(RESULT_LOGOFF);
				showDialog(DIALOG_LOGOFF);

				if (getTranAirApp().isOnline()) {
					Vehicle.getInstance().logoff();
				} else {
					getTranAirApp().noCommunication();
					removeDialog(DIALOG_LOGOFF);
					new AlertDialog.Builder(ClearActivity.this).setTitle("You are currently not connected with the dispatch").setMessage("Log off anyways?")
							.setPositiveButton("Ok", listener).setNegativeButton("Cancel", null).show();
				}
			}
		}).setNegativeButton("Cancel", null).show();
	}

	// Both static TranAirActionParams screen types are set before InputActivity starts, because
	// the Intent carries no extras.
	private void manualFare() {
		final Vehicle vehicle = Vehicle.getInstance();
		vehicle.processManualFare();
		TranAirActionParams.fareScreenType = TranAirActionParams.MANUAL_FARE_SCREEN;
		TranAirActionParams.inputScreenType = TranAirActionParams.MANUAL_FARE_SCREEN;
		Intent intent = new Intent(this, InputActivity.class);
		startActivityForResult(intent, REQUEST_FARE);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed and opens the log-off confirmation, so it never simply leaves this
		// screen. Other keys go to the superclass.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			logOff();
			break;
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	// Synchronized, so status events are handled one at a time on this activity. Each case removes
	// the dialog that the matching button tap showed.
	public synchronized void onVehicleStatus(final Vehicle v) {
		Log.d("STUFF", "in " + toString() + ".onVehicleStatus()");
		statusView.setText(v.getStatusDescription());

		switch (v.getStatus()) {

		case BUSY:
			removeDialog(DIALOG_BUSY);
			configureLayout();
			break;

		case CLEAR:
			removeDialog(DIALOG_AVAILABLE);
			configureLayout();
			break;

		case FLAG:
			// With flag destinations enabled, the driver enters one on the input screen; otherwise
			// the trip is flagged at once with 0.
			if (TranAirSettings.isFlagDestEnabled()) {
				TranAirActionParams.inputScreenType = TranAirActionParams.FLAG_SCREEN;
				Intent flag = new Intent(this, InputActivity.class);
				startActivityForResult(flag, REQUEST_FLAG);
			} else {
				Vehicle.getInstance().flagTrip(0);
			}
			break;

		case LOADED: {
			removeDialog(DIALOG_WAIT);
			Intent intent = new Intent(this, JobAcceptActivity.class);
			startActivity(intent);
			break;
		}

		// OFF closes the logging-off dialog and this screen.
		case OFF:
			Log.d("STUFF", "Removing logoff dialog");
			removeDialog(DIALOG_LOGOFF);
			Log.d("STUFF", "Requesting reset");
			Log.d("STUFF", "Finishing");
			finish();
			break;
		default:
			// The exception is passed only so the log shows a stack trace and the unexpected
			// status; it is not thrown.
			Log.e("TranAir", "Ignoring VehicleStatus change in ClearActivity!", new IllegalStateException("Status="
					+ v.getStatus()));
			break;
		}
	}

	// A booking change only refreshes the status text; the layout is kept.
	public void onBookingChanged(final Vehicle booking) {
		statusView.setText(booking.getStatusDescription());
	}

	// Every tap vibrates for 100 ms. startActivity and showDialog return immediately, so each
	// button is re-enabled within the same call.
	public void onClick(final View view) {

		feedback.vibrate(100L);

		switch (view.getId()) {

        case R.id.gps_status: {
            Vehicle.getInstance().sendGpsUpdate(this, 'K');
            break;
        }

		case R.id.busy: {
			view.setEnabled(false);

			showDialog(DIALOG_BUSY);
			// Vehicle calls go to a background thread. When offline, noCommunication runs and the
			// dialog is removed immediately, since no status event will arrive to close it.
			if (getTranAirApp().isOnline()) {
				new Thread(new Runnable() {
					public void run() {
						Vehicle.getInstance().busy();
					}
				}).start();
			} else {
				getTranAirApp().noCommunication();
				removeDialog(DIALOG_BUSY);
			}
			view.setEnabled(true);
			break;
		}

		case R.id.message: {
			view.setEnabled(false);
			Intent intent = new Intent(this, MessageActivity.class);
			startActivityForResult(intent, REQUEST_MESSAGE);
			view.setEnabled(true);
			break;
		}

		case R.id.logoff:
			view.setEnabled(false);
			logOff();
			view.setEnabled(true);
			break;

		case R.id.payment: {
			view.setEnabled(false);
			new AlertDialog.Builder(this).setMessage("Are you sure you want to create a manual transaction?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int whichButton) {
					manualFare();
				}

			}).setNegativeButton("Cancel", null).show();
			view.setEnabled(true);
			break;
		}

		case R.id.available: {
			view.setEnabled(false);

			showDialog(DIALOG_AVAILABLE);
			if (getTranAirApp().isOnline()) {
				new Thread(new Runnable() {
					public void run() {
						Vehicle.getInstance().clear();
					}
				}).start();
			} else {
				getTranAirApp().noCommunication();
				removeDialog(DIALOG_AVAILABLE);
			}
			view.setEnabled(true);
			break;
		}

		case R.id.bid: {
			view.setEnabled(false);
			TranAirActionParams.inputScreenType = TranAirActionParams.BID_SCREEN;
			Intent intent = new Intent(this, InputActivity.class);
			startActivityForResult(intent, REQUEST_BID);
			view.setEnabled(true);
			break;
		}

		case R.id.book: {
			view.setEnabled(false);
			TranAirActionParams.inputScreenType = TranAirActionParams.BOOK_SCREEN;
			Intent intent = new Intent(this, InputActivity.class);
			startActivityForResult(intent, REQUEST_BOOK);
			view.setEnabled(true);
			break;
		}

		case R.id.zones: {
			view.setEnabled(false);
			Intent intent = new Intent(this, ZonesActivity.class);
			startActivityForResult(intent, REQUEST_ZONES);
			view.setEnabled(true);
			break;
		}

		case R.id.flag:
			view.setEnabled(false);

			showDialog(DIALOG_WAIT);
			if (getTranAirApp().isOnline()) {
				new Thread(new Runnable() {
					public void run() {
						Vehicle.getInstance().flag();
					}
				}).start();
			} else {
				getTranAirApp().noCommunication();
				removeDialog(DIALOG_WAIT);
			}
			view.setEnabled(true);
			break;

		case R.id.map: {
			view.setEnabled(false);
			// Without a GPS fix the map is not opened; a toast explains why and the button is
			// re-enabled before the early break.
			if (!getTranAirApp().isGPSConnected()) {
				Toast.makeText(this, "Map activity requires GPS signal.", Toast.LENGTH_LONG).show();
				view.setEnabled(true);
				break;
			}
			Intent intent = new Intent(this, ClearMapActivity.class);
			startActivityForResult(intent, REQUEST_MESSAGE);
			view.setEnabled(true);
			break;
		}

		}
	}

	// Results from every launched screen are ignored; later state arrives through the listener
	// callbacks.
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {

	}

	// Builds the dialogs requested by showDialog. removeDialog discards them, so each showDialog
	// builds a fresh one. Only DIALOG_WAIT is a plain cancelable progress dialog. The others are
	// stored in the inherited progDialog field, and unknown ids go to the superclass.
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
		case DIALOG_WAIT:
			result = ProgressDialog.show(this, null, "Please wait...", true, true);
			break;
		case DIALOG_LOGOFF:
			progDialog = new SelfAnimatingProgressDialog("Please wait", "Logging off...", 60, this);
			result = progDialog;
			break;
		case DIALOG_BUSY:
			progDialog = new SelfAnimatingProgressDialog("Please wait", "Switching to busy status...", 60, this);
			result = progDialog;
			break;
		case DIALOG_AVAILABLE:
			progDialog = new SelfAnimatingProgressDialog("Please wait", "Switching to available status...", 60, this);
			result = progDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	// Tells the superclass that the meter should be enabled while this screen is shown.
	@Override
	protected boolean getIntendedMeterEnableState() {
		return true;
	}

}
