/*
 * Shows the driver's current job as pickup and dropoff text boxes, highlights the leg in progress,
 * and moves the job from accepted to loaded to payment and completion. onCreate picks the first
 * job from the Vehicle singleton and builds the layout. onStart registers for status callbacks,
 * and every focus gain calls resume to sync buttons and highlights. Vehicle and job status
 * callbacks, button taps and child-activity results all end in refreshLayout or in launching
 * another screen. Screens are handed their context through static TranAirActionParams fields, such
 * as CURRENT_JOB, inputScreenType and the mileage fields, which are set before each
 * startActivityForResult.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.hal.devices.Printer;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;
import com.tallemex.tranair.Receipts;
import com.tallemex.tranair.Sounds;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.UsAddress;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.device.hal.DeviceManager;
import com.tallemex.tranair.device.hal.ReceiptFormatterFactory;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * The application delivers onVehicleStatus and onJobStatus here once registered in onStart; job
 * statuses not handled below fall through to the TimerActivity handling.
 */
public class JobAcceptActivity extends TimerActivity implements OnVehicleStatusListener {

	/**
	 * Job currently on screen; it stays null only when the vehicle had no jobs at creation, and
	 * refreshLayout replaces it whenever the driver or a status change switches jobs.
	 */
	private Job job = null;
	private View job_switch;
	private Button job_previous;
	private Button job_next;
	private Button loadView;
	private TextView current_job_number;
	private TableLayout tablePickup, tableDropoff;
	private TextView jobAddressPickup;
	private TextView jobAddressDropoff;
	private TextView waitViewPickup;
	private TextView waitViewDropoff;
	/**
	 * Index picked in the multi-job chooser, read by its Done button; it is reset to 0 each time
	 * the chooser opens because the dialog preselects the first item.
	 */
	private int selectedJobNumber;
	/**
	 * Snapshot of Vehicle.getJobs(), reloaded in resume for multi-jobs and on NO_SHOW; the
	 * previous and next arrows step through it by the shown job's index.
	 */
	private List<Job> jobList;
	/**
	 * When it is non-null as a PAYMENT status arrives, the passenger-paid-directly prompt is shown
	 * instead of the mileage and fare flow; GAC_PAYMENT and PAYMENT both dismiss and clear it.
	 */
	private AlertDialog gacDialog;
	/**
	 * Created with the activity, so its runnables run on the main thread; onDestroy clears every
	 * pending callback so the repeating cancel chime cannot outlive the screen.
	 */
	private final Handler chimeHandler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Every later step reads jobs from the Vehicle singleton, so without it the activity
		// closes before any view is built.
		if (Vehicle.getInstance() == null) {
			Log.wtf("IMPOSSIBRU", "vehicle was null in JobAcceptActivity#onCreate()");
			finish(); // bail out
			return;
		}
		jobList = Vehicle.getInstance().getJobs();

		// finish() only schedules the close, so execution goes on and configureLayout still runs
		// with job null, which leaves both boxes reading No jobs.
		if (jobList.size() > 0) {
			job = jobList.get(0);
			// Other activities read the shared CURRENT_JOB, so it is kept equal to the job shown
			// here.
			TranAirActionParams.CURRENT_JOB = job;
		} else {
			finish();
		}
		selectedJobNumber = 0;
		configureLayout();
	}

	@Override
	protected void onStart() {
		// After the base start, the application is told to send status callbacks to this activity;
		// doing it in onStart registers again each time the screen returns to the foreground.
		super.onStart();
		((TranAirApplication) getApplication()).setOnVehicleStatusListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Screen state is synced on focus gain rather than in onResume, so it also runs when a
		// dialog or child activity hands focus back.
		if (hasFocus) {
			resume();
			// Any vehicle status other than ASSIGNED, LOADED, LOADED_TIME_OFF or FLAG means this
			// screen no longer applies, and the inherited onReset handles it.
			if (Vehicle.getInstance().getStatus() != VehicleStatus.ASSIGNED && Vehicle.getInstance().getStatus() != VehicleStatus.LOADED && Vehicle.getInstance().getStatus() != VehicleStatus.LOADED_TIME_OFF
					&& Vehicle.getInstance().getStatus() != VehicleStatus.FLAG) {

				Log.d("FLAG", "vehicle: " + Vehicle.getInstance().getStatus().toString());
				if (job != null) Log.d("FLAG", "job: " + job.getStatus().toString());
				onReset();
			}

			// A job cancelled while the screen lacked focus is replaced by the vehicle's active
			// job, or the screen closes when none remains.
			if (job.getStatus() == JobStatus.CANCELLED) {
				// refresh on cancel so the cancelled job clears
				Job nextJob = Vehicle.getInstance().getActiveJob();
				if (nextJob != null) {
					refreshLayout(nextJob);
				} else {
					finish();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Drops the self-reposting chime runnable before teardown so it stops posting itself every
		// 5000 ms.
		chimeHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Nothing is refreshed here; resume() runs from onWindowFocusChanged instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Syncs the job-switch controls, the highlighted box and the load button label with the
	 * current job's status; it relies on configureLayout having already cached every view it
	 * touches.
	 */
	private void resume() {
		if (job != null) {
			Log.d(getClass().getSimpleName(), "JobAcceptActivity#resume()");
			Log.d(getClass().getSimpleName(), "job number = " + job.getJobNo());
			Log.d(getClass().getSimpleName(), "job status = " + job.getStatus().name());

			String currentJobNumber;
			// Only multi-jobs wire the chooser and arrow listeners and show the job number; the
			// job list is re-read so it includes jobs added since creation.
			if (job.isMultiJob()) {

				currentJobNumber = job.getJobNo();
				job_switch.setOnClickListener(this);
				job_previous.setOnClickListener(this);
				job_next.setOnClickListener(this);
				current_job_number.setText(currentJobNumber);
				jobList = Vehicle.getInstance().getJobs();
			}
			// Arrows appear only when there is more than one job; with 2 jobs both show, and with
			// 1 both stay invisible but keep their layout space.
			if (jobList.size() > 1) {
				job_previous.setVisibility(View.VISIBLE);
				job_next.setVisibility(View.VISIBLE);
			} else {
				job_previous.setVisibility(View.INVISIBLE);
				job_next.setVisibility(View.INVISIBLE);
			}

			// An accepted job highlights pickup; a pending isLoaded request performs the load once
			// and is cleared so the next focus gain does not load again.
			if (job.getStatus() == JobStatus.ACCEPTED) {
				tablePickup.setBackgroundResource(R.drawable.textarea_632x336_selected);
				tableDropoff.setBackgroundResource(R.drawable.textarea_632x336);
				if (TranAirActionParams.isLoaded) {
					onClickView(BTN_LOAD);
					TranAirActionParams.isLoaded = false;
				}
				loadView.setText("LOAD");

			} else if (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.SOON_TO_CLEAR) {
				// Once loaded, dropoff is highlighted and the same button finishes the trip.
				tableDropoff.setBackgroundResource(R.drawable.textarea_632x336_selected);
				tablePickup.setBackgroundResource(R.drawable.textarea_632x336);
				loadView.setText("COMPLETE");

			} else if (job.getStatus() == JobStatus.COMPLETE || job.getStatus() == JobStatus.CANCELLED) {
				// go to next job
				Job nextJob = Vehicle.getInstance().getActiveJob();
				// A finished job on screen is replaced by the active job, or the screen closes if
				// there is none.
				if (nextJob == null) {
					finish();
				} else {
					refreshLayout(nextJob);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		// Inflates the layout and caches every view the other methods use; it must run before
		// resume or refreshLayout, which dereference these fields.
		setContentView(R.layout.jobaccept2);
		// The status bar is hidden only from API 11, where setSystemUiVisibility exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View view = findViewById(R.id.jobaccept);
			view.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}
		// currentTimeView is an inherited field that the timer base class updates.
		currentTimeView = (TextView) findViewById(R.id.current_time);
		tablePickup = (TableLayout) findViewById(R.id.pickup_box);
		tableDropoff = (TableLayout) findViewById(R.id.dropoff_box);
		jobAddressPickup = (TextView) findViewById(R.id.jobaddresspickup);
		jobAddressDropoff = (TextView) findViewById(R.id.jobaddressdropoff);
		current_job_number = (TextView) findViewById(R.id.current_job_number);

		String pickupJobDesc = "No jobs";
		String dropoffJobDesc = "No jobs";

		if (job != null) {

			// Flag trips are detected by upper-casing the description with the US locale, so any
			// casing matches; the placeholder addresses written here are skipped later by
			// navigate.
			if (job.getDescription().toUpperCase(Locale.US).contains("FLAG TRIP")) {
				tableDropoff.setBackgroundResource(R.drawable.textarea_632x336_selected);
				pickupJobDesc = "FLAG TRIP";
				dropoffJobDesc = "FLAG TRIP";
				job.setPickupAddress(new UsAddress("Flag Trip"));
				job.setDropoffAddress(new UsAddress("FLAG TRIP"));
				waitViewPickup = (TextView) findViewById(R.id.waitstatus_pickup);
				waitViewPickup.setText("");
				// waitView is the inherited field the timer writes the wait time into; for a flag
				// trip it is the dropoff box.
				waitView = (TextView) findViewById(R.id.waitstatus_dropoff);
				// With mileage tracking on, a flag trip asks for start mileage right away through
				// InputActivity, and the result returns with REQUEST_START_MILEAGE.
				if (TranAirSettings.isMileageEnabled()) {
					TranAirActionParams.inputScreenType = TranAirActionParams.MILEAGE_SCREEN; // mileage input
					TranAirActionParams.MILEAGE_JOB = job;
					TranAirActionParams.mileageType = TranAirActionParams.MILEAGE_START; // start mileage
					Intent intentMileage = new Intent(this, InputActivity.class);
					startActivityForResult(intentMileage, REQUEST_START_MILEAGE);
				}
			} else {
				// check for loaded status
				if (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.SOON_TO_CLEAR) {
					// A loaded job times the dropoff leg, so the timer moves to the dropoff label
					// and the pickup wait text is blanked.
					waitView = (TextView) findViewById(R.id.waitstatus_dropoff);
					waitViewPickup = (TextView) findViewById(R.id.waitstatus_pickup);
					waitViewPickup.setText("");
					tableDropoff.setBackgroundResource(R.drawable.textarea_632x336_selected);
				} else {
					// Any other status times the pickup leg, and the dropoff wait label is blanked
					// instead.
					waitView = (TextView) findViewById(R.id.waitstatus_pickup);
					waitViewDropoff = (TextView) findViewById(R.id.waitstatus_dropoff);
					waitViewDropoff.setText("");
					tablePickup.setBackgroundResource(R.drawable.textarea_632x336_selected);
				}

				// Pickup text is name, optional landmark, address description, a blank line, then
				// the comment. For example, name Hotel, no landmark, address 1 Main St and comment
				// Gate gives "Hotel\n1 Main St\n\nComments:\nGate".
				pickupJobDesc = job.getPickupName() + "\n";
				String desc = "";

				// A missing address leaves an empty address line rather than dropping the line.
				if (job.getPickupAddress() != null) {
					desc = job.getPickupAddress().getDescription();
				}

				if (job.getPickupLandmark() == null) {
					pickupJobDesc += desc + "\n" + "\n" + "Comments:\n" + job.getPickupComment();
				} else {
					pickupJobDesc += job.getPickupLandmark() + "\n" + desc + "\n" + "\n" + "Comments:\n" + job.getPickupComment();
				}

				desc = "";

				if (job.getDropoffAddress() != null) {
					desc = job.getDropoffAddress().getDescription();
				}

				if (job.getDropoffLandmark() == null) {
					// Dropoff text has the same layout as pickup but with no name line.
					dropoffJobDesc = desc + "\n" + "\n" + "Comments:\n" + job.getDropoffComment();
				} else {
					dropoffJobDesc = job.getDropoffLandmark() + "\n" + desc + "\n" + "\n" + "Comments:\n" + job.getDropoffComment();
				}

			}
		}
		jobAddressPickup.setText(pickupJobDesc);
		jobAddressDropoff.setText(dropoffJobDesc);
		findViewById(R.id.button_nav).setOnClickListener(this);

		Button options_view = (Button) findViewById(R.id.optionss);
		options_view.setOnClickListener(this);
		loadView = (Button) findViewById(R.id.load);

		// When a meter is attached and unmetered trips are not allowed, the load button is greyed;
		// onClick then ignores taps on it unless testing mode is on.
		if (DeviceManager.getInstance(this).getMeter() != null && !TranAirSettings.isAllowUnmeteredTrips()) {
			final Drawable drawable = getResources().getDrawable(R.drawable.button_300x75_grey);
			loadView.setBackgroundDrawable(drawable);
		}

		loadView.setOnClickListener(this);
		job_switch = findViewById(R.id.job_switch);
		job_previous = (Button) findViewById(R.id.job_previous);
		job_next = (Button) findViewById(R.id.job_next);
		// Arrows start hidden, and resume shows them once it knows the job count.
		job_previous.setVisibility(View.INVISIBLE);
		job_next.setVisibility(View.INVISIBLE);
		// The status indicator layouts are inherited fields that the base class updates.
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

		View ptt_view = findViewById(R.id.ptt);
		// The push-to-talk button behaviour is set up by the base class.
		super.setupPttButton(ptt_view);
	}

	/**
	 * Switches the screen to the given job and recomputes both boxes. A null job is replaced by
	 * the vehicle's active job, and a completed or cancelled job is skipped the same way. When no
	 * active job is left, the activity finishes. The method ends by calling resume, so the button
	 * label and arrows follow the new job.
	 */
	private void refreshLayout(Job currentJob) {
		// Any open progress dialog (loading, completing, cancelling) is closed, since a refresh
		// means the awaited status change has arrived.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.cancel();
		}
		if (currentJob != null) {
			job = currentJob;
			TranAirActionParams.CURRENT_JOB = currentJob;

			// Finished jobs are never displayed; the method recurses with the active job instead.
			if (job.getStatus() == JobStatus.CANCELLED || job.getStatus() == JobStatus.COMPLETE) {
				// finished jobs are skipped in favour of the active one
				refreshLayout(Vehicle.getInstance().getActiveJob());
			} else {
				// check for loaded status
				if (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.SOON_TO_CLEAR) {
					waitView = (TextView) findViewById(R.id.waitstatus_dropoff);
					waitViewPickup = (TextView) findViewById(R.id.waitstatus_pickup);
					waitViewPickup.setText("");
					tableDropoff.setBackgroundResource(R.drawable.textarea_632x336_selected);
				} else {
					waitView = (TextView) findViewById(R.id.waitstatus_pickup);
					waitViewDropoff = (TextView) findViewById(R.id.waitstatus_dropoff);
					waitViewDropoff.setText("");
					tablePickup.setBackgroundResource(R.drawable.textarea_632x336_selected);
				}

				// Same text layout as configureLayout, except that null comments become empty
				// strings here.
				String pickupJobDesc = job.getPickupName() + "\n";
				if (job.getPickupLandmark() == null) {
					pickupJobDesc += (job.getPickupAddress() != null ? job.getPickupAddress().getDescription() : "") + "\n" + "\n" + "Comments:\n" + (job.getPickupComment() != null ? job.getPickupComment() : "");
				} else {
					pickupJobDesc += job.getPickupLandmark() + "\n" + (job.getPickupAddress() != null ? job.getPickupAddress().getDescription() : "") + "\n" + "\n" + "Comments:\n" + (job.getPickupComment() != null ? job.getPickupComment() : "");
				}

				String dropoffJobDesc;
				if (job.getDropoffLandmark() == null) {
					dropoffJobDesc = (job.getDropoffAddress() != null ? job.getDropoffAddress().getDescription() : "") + "\n" + "\n" + "Comments:\n" + (job.getDropoffComment() != null ? job.getDropoffComment() : "");
				} else {
					dropoffJobDesc = job.getDropoffLandmark() + "\n" + (job.getDropoffAddress() != null ? job.getDropoffAddress().getDescription() : "") + "\n" + "\n" + "Comments:\n" + (job.getDropoffComment() != null ? job.getDropoffComment() : "");
				}

				// strip the NexTaxi marker from the display unless the job is loaded
				if (!job.getStatus().equals(JobStatus.LOADED)) {
					// Unless the job is LOADED, each box is cut at the trip marker suffix, and
					// everything after it is dropped, comments included. indexOf must be above 0,
					// so a marker at the very start is left alone.
					int pickupIndex = pickupJobDesc.indexOf(" - NexTaxi Trip!");
					if (pickupIndex > 0) {
						pickupJobDesc = pickupJobDesc.substring(0, pickupIndex);
					}
					int dropoffIndex = dropoffJobDesc.indexOf(" - NexTaxi Trip!");
					if (dropoffIndex > 0) {
						dropoffJobDesc = dropoffJobDesc.substring(0, dropoffIndex);
					}
				}
				jobAddressPickup.setText(pickupJobDesc);
				jobAddressDropoff.setText(dropoffJobDesc);
				// Runs after the texts are set so the highlight, button label and arrows match the
				// new job.
				resume();
			}
		} else {
			// no job given, so go to the active one
			Job temp = Vehicle.getInstance().getActiveJob();
			if (temp == null) finish();
			else refreshLayout(temp);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the driver cannot leave this screen with the hardware key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onVehicleStatus(Vehicle vehicle) {
		// FLAG, LOADED, LOADED_TIME_OFF
		switch (vehicle.getStatus()) {
			// A flag status either asks for a destination first (request code 11) or starts the
			// flag trip straight away with flagTrip(0).
			case FLAG:
				if (TranAirSettings.isFlagDestEnabled()) {
					TranAirActionParams.inputScreenType = TranAirActionParams.FLAG_SCREEN; // flag destination input
					Intent intentFlag = new Intent(this, InputActivity.class);
					startActivityForResult(intentFlag, 11);
				} else {
					Vehicle.getInstance().flagTrip(0);
				}
				break;
			// The load the driver asked for has arrived: start mileage is prompted if enabled, the
			// button turns to COMPLETE, and the loading dialog shown by the load tap is removed.
			case LOADED:
				if (TranAirSettings.isMileageEnabled()) {
					TranAirActionParams.inputScreenType = TranAirActionParams.MILEAGE_SCREEN; // mileage input
					TranAirActionParams.MILEAGE_JOB = job;
					TranAirActionParams.mileageType = TranAirActionParams.MILEAGE_START; // start mileage
					Intent intentMileage = new Intent(this, InputActivity.class);
					startActivityForResult(intentMileage, REQUEST_START_MILEAGE);
				}
				loadView.setText("COMPLETE");
				removeDialog(DIALOG_LOADED); // loading dialog
				break;
			// Time-off-while-loaded opens ride options, whose result returns as
			// REQUEST_CUSTOM_EXTRAS and may continue to payment.
			case LOADED_TIME_OFF:
				TranAirActionParams.CURRENT_JOB = job;
				Intent customExtras = new Intent(this, RideOptionsActivity.class);
				startActivityForResult(customExtras, REQUEST_CUSTOM_EXTRAS);
				return;
			// Other statuses are only logged; the exception is attached to record a stack trace,
			// not thrown.
			default:
				// This should NEVER happen.
				Log.e("TranAir", "Ignoring VehicleStatus change in JobAcceptActivity!", new IllegalStateException("Status=" + vehicle.getStatus()));
				break;
		}
	}

	@Override
	public void onJobStatus(Vehicle vehicle, Job job) {
		switch (job.getStatus()) {
			case ACCEPTED:
				refreshLayout(job);
				break;
			case LOADED:
				// The pickup wait text is saved first, because refreshLayout blanks the pickup
				// label and fromAcceptToLoad copies the dropoff label over it; it is written back
				// at the end.
				String pickupWait = waitView.getText() != null ? waitView.getText().toString() : "";
				refreshLayout(job);
				fromAcceptToLoad();
				waitViewPickup.setText(pickupWait);
				break;
			case CANCELLED:
				// The handler runs on the main thread and replays the sound every 5000 ms. Because
				// the dialog is not cancelable, only OK or the end of this screen stops the sound.
				final Handler handler = chimeHandler;
				// repeat the alert sound until the driver acknowledges
				final Runnable task = new Runnable() {
					public void run() {
						Sounds.playSound(JobAcceptActivity.this, R.raw.tinkerbell);
						handler.postDelayed(this, 5000);
					}
				};
				// The first chime plays at once; later ones follow the 5000 ms repost.
				handler.post(task);
				// The dialog cannot be dismissed with Back or by an outside tap, so only OK (or
				// destroying the activity) stops the chime.
				new AlertDialog.Builder(this).setTitle("Job " + job.getJobNo() + " has been cancelled.").setMessage("Press OK to continue").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Job nextJob = Vehicle.getInstance().getActiveJob();
						if (nextJob != null) {
							refreshLayout(nextJob);
						} else {
							finish();
						}
						// The chime is stopped after the refresh; if finish() was chosen,
						// onDestroy also clears the handler.
						handler.removeCallbacks(task);
					}
				}).show();
				break;
			case COMPLETE:
				// The completed job is skipped by showing the active job, or the screen closes if
				// there is none.
				refreshLayout(Vehicle.getInstance().getActiveJob());
				break;
			case NO_SHOW:
				// Clears the cancelling dialog, reloads the jobs and shows the first remaining
				// one, or closes when none remain.
				removeDialog(DIALOG_NO_SHOW); // cancelling dialog
				jobList = Vehicle.getInstance().getJobs();
				if (jobList.size() < 1) {
					finish();
				} else {
					Job jobSelected = jobList.get(0);
					refreshLayout(jobSelected);
				}
				break;
			case GAC_PAYMENT:

				// The payment dialog is closed before the payment summary is shown.
				if (gacDialog != null) {
					gacDialog.dismiss();
					gacDialog = null;
				}
				showNtPaymentResults();
				break;
			case PAYMENT:
				// An open gacDialog means the passenger chose to pay the driver directly, so the
				// driver is sent to PaymentActivity after confirming.
				if (gacDialog != null) {
					gacDialog.dismiss();
					gacDialog = null;

					new AlertDialog.Builder(this).setTitle("Passenger has selected to pay you directly").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(JobAcceptActivity.this, PaymentActivity.class);
							startActivityForResult(intent, REQUEST_LOAD);
						}
					}).show();
				} else {
					// Otherwise end mileage is asked for first if enabled, and its
					// REQUEST_END_MILEAGE result continues into fromLoadtoComplete; without
					// mileage it is recorded and completion starts immediately.
					if (TranAirSettings.isMileageEnabled()) {
						TranAirActionParams.inputScreenType = TranAirActionParams.MILEAGE_SCREEN; // mileage input
						TranAirActionParams.MILEAGE_JOB = job;
						TranAirActionParams.mileageType = TranAirActionParams.MILEAGE_END; // end mileage
						Intent intentPayment = new Intent(this, InputActivity.class);
						startActivityForResult(intentPayment, REQUEST_END_MILEAGE);
					} else {
						Vehicle.getInstance().mileageEnd(job);
						fromLoadtoComplete();
					}
				}
				break;
			default:
				super.onJobStatus(vehicle, job);
		}
	}

	/**
	 * Switches the highlight and the timer to the dropoff box. The caller has already run
	 * refreshLayout, so the pickup wait it copies is stale; onJobStatus(LOADED) restores it after.
	 */
	private void fromAcceptToLoad() {

		tableDropoff.setBackgroundResource(R.drawable.textarea_632x336_selected);
		tablePickup.setBackgroundResource(R.drawable.textarea_632x336);
		String s = waitView.getText() != null ? waitView.getText().toString() : "";
		waitViewPickup = (TextView) findViewById(R.id.waitstatus_pickup);
		waitViewPickup.setText(s);
		waitView = (TextView) findViewById(R.id.waitstatus_dropoff);
		loadView.setText("COMPLETE");

	}

	/**
	 * Chooses how the trip is completed. With the local fare fixed at zero, the first branch
	 * depends only on the job's fare. compareTo ignores scale, so a fare of 0.00 opens fare input,
	 * while 12.50 opens toll input for GAC jobs or PaymentActivity otherwise.
	 */
	private void fromLoadtoComplete() {
		// Override the payment screen for ZERO dollar jobs
		BigDecimal fare = BigDecimal.ZERO;
		BigDecimal determinedFare = job.getFare();
		if (fare != null && fare.compareTo(BigDecimal.ZERO) == 0 && determinedFare.compareTo(BigDecimal.ZERO) == 0) {
			TranAirActionParams.fareScreenType = TranAirActionParams.FARE_SCREEN;
			TranAirActionParams.inputScreenType = TranAirActionParams.FARE_SCREEN;
			Intent intent = new Intent(this, InputActivity.class);
			// The fare entered here returns as REQUEST_FARE and is passed on to PaymentActivity in
			// onActivityResult.
			startActivityForResult(intent, REQUEST_FARE);
		} else {

			if (job.isGACJob()) {
				TranAirActionParams.CURRENT_JOB = job;
				// firstLoad is set for InputActivity, which reads it together with TOLL_SCREEN.
				TranAirActionParams.firstLoad = true;
				TranAirActionParams.inputScreenType = TranAirActionParams.TOLL_SCREEN; // GAC input
				Intent intent = new Intent(this, InputActivity.class);
				startActivityForResult(intent, REQUEST_FARE);

			} else {
				// Non-GAC jobs go straight to payment with the meter fare.
				TranAirActionParams.fareScreenType = TranAirActionParams.METER_FARE;
				TranAirActionParams.inputScreenType = TranAirActionParams.FARE_SCREEN;
				TranAirActionParams.CURRENT_JOB = job;
				Intent intent = new Intent(this, PaymentActivity.class);
				startActivityForResult(intent, REQUEST_LOAD);

			}
		}
	}

	/**
	 * BTN_OPTIONS is both a button code for onClickView and the request code for
	 * JobOptionsActivity, whose result is matched in onActivityResult.
	 */
	private static final int BTN_OPTIONS = 2;
	private static final int BTN_LOAD = 3;
	/**
	 * Request codes that onActivityResult uses to pick the next step after each child screen.
	 */
	private static final int REQUEST_LOAD = 900;
	private static final int REQUEST_FARE = 600;
	private static final int REQUEST_START_MILEAGE = 700;
	private static final int REQUEST_END_MILEAGE = 701;
	private static final int REQUEST_CUSTOM_EXTRAS = 13013;

	/**
	 * Performs the options and load actions, shared by taps, by resume when a load is pending, and
	 * by the options result when completion was requested.
	 */
	void onClickView(int view) {
		switch (view) {
			case BTN_OPTIONS:
				Intent intentOptions = new Intent(this, JobOptionsActivity.class);
				TranAirActionParams.CURRENT_JOB = job;

				this.startActivityForResult(intentOptions, BTN_OPTIONS);

				break;
			case BTN_LOAD:
				if (job != null) {
					// The loading dialog stays up until the LOADED status removes it or
					// refreshLayout cancels it; offline, it is removed at once and the app reports
					// the lost connection.
					if (job.getStatus() == JobStatus.ACCEPTED) {
						showDialog(DIALOG_LOADED); // loading dialog
						if (getTranAirApp().isOnline()) {
							Vehicle.getInstance().load(job);
						} else {
							getTranAirApp().noCommunication();
							removeDialog(DIALOG_LOADED);
						}
					} else if (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.SOON_TO_CLEAR || job.getStatus() == JobStatus.COMPLETE) {
						// From loaded (or later), the vehicle is asked to take payment; the
						// PAYMENT status that follows arrives through onJobStatus.
						TranAirActionParams.CURRENT_JOB = job;

						Log.d("DINGLENUTS", "calling Vehicle#pay(job)");
						Vehicle.getInstance().pay(job);
					} else if (job.getStatus() == JobStatus.PAYMENT) {
						// A job already in PAYMENT skips the request and goes straight to
						// completion.
						Log.d("DINGLENUTS", "calling fromLoadToComplete()");
						fromLoadtoComplete();
					}
				} else {
					alertbox("Job Error", "No job assigned");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a navigation intent for the address. A blank description or the flag-trip placeholder
	 * gives a bare scheme with no query; otherwise " 1 Main St " becomes q=1%20Main%20St after
	 * trimming and encoding.
	 */
	private void navigate(UsAddress address) {
		String uri = "google.navigation:";
		if (address != null) {
			String desc = address.getDescription();
			if (desc != null) {
				desc = desc.trim();
				if (!desc.isEmpty() && !desc.equalsIgnoreCase("flag trip")) {
					uri += "q=" + Uri.encode(desc);
				}
			}
		}
		Log.d("TranAir", "tbt uri:" + uri);
		Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(navigation);
	}

	@Override
	public void onClick(View view) {
		// Every tap gives 100 ms of haptic feedback before it is handled.
		feedback.vibrate(100L);

		switch (view.getId()) {
			case R.id.job_switch:
				view.setEnabled(false);
				// Multi-Job dialog
				final String[] availableJobs = new String[jobList.size()];
				final int jobListSize = jobList.size();
				for (int i = 0; i < jobListSize; i++) {
					final Job jobSelected = jobList.get(i);
					availableJobs[i] = jobSelected.getJobNo() + " - " + jobSelected.getPickupName();
				}

				// Reset to match the preselected first item, so Done without a new pick shows the
				// first job.
				selectedJobNumber = 0;
				new AlertDialog.Builder(this).setTitle("Choose Job").setSingleChoiceItems(availableJobs, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedJobNumber = which;
					}
				}).setPositiveButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						refreshLayout(jobList.get(selectedJobNumber));
					}
				}).setNegativeButton("Cancel", null).show();
				// show() does not block, so the view is re-enabled as soon as the dialog appears.
				view.setEnabled(true);
				break;
			case R.id.optionss:
				view.setEnabled(false);
				onClickView(BTN_OPTIONS);
				view.setEnabled(true);
				break;
			case R.id.job_previous:
				view.setEnabled(false);
				// Jobs are found with indexOf. If the shown job is not in jobList, the index is
				// -1, so Previous shows the toast while Next opens the first job.
				int currentLocation = jobList.indexOf(job);
				if (currentLocation > 0) {
					Job jobSelected = jobList.get(currentLocation - 1);
					refreshLayout(jobSelected);
				} else {
					Toast.makeText(this, "No previous jobs", Toast.LENGTH_SHORT).show();
				}
				view.setEnabled(true);
				break;
			case R.id.load:
				// The load action only runs with no meter attached, in testing mode, or when
				// unmetered trips are allowed; otherwise the tap is ignored, matching the greyed
				// button.
				if (DeviceManager.getInstance(this).getMeter() == null || getTranAirApp().isTestingMode() || TranAirSettings.isAllowUnmeteredTrips()) {
					view.setEnabled(false);
					onClickView(BTN_LOAD);
					view.setEnabled(true);
				}
				break;
			case R.id.job_next:
				view.setEnabled(false);
				currentLocation = jobList.indexOf(job);
				// With 3 jobs and the last one shown (index 2), 2 < 2 fails, so the toast appears.
				if (currentLocation < jobList.size() - 1) {
					Job jobSelected = jobList.get(currentLocation + 1);
					refreshLayout(jobSelected);
				} else {
					Toast.makeText(this, "No next jobs", Toast.LENGTH_SHORT).show();
				}
				view.setEnabled(true);
				break;
			case R.id.button_nav:
				// Navigation goes to the pickup before loading and to the dropoff while loaded;
				// other statuses ignore the tap.
				if (job.getStatus() == JobStatus.ACCEPTED) {
					navigate(job.getPickupAddress());
				} else if (job.getStatus() == JobStatus.LOADED) {
					navigate(job.getDropoffAddress());
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_LOADED:
				progDialog = new SelfAnimatingProgressDialog("Please wait", "Loading...", 60, this);
				return progDialog;
			case DIALOG_COMPLETE:
				progDialog = new SelfAnimatingProgressDialog("Please wait", "Completing Trip...", 60, this);
				return progDialog;
			case DIALOG_NO_SHOW:
				progDialog = new SelfAnimatingProgressDialog("Please Wait", "Cancelling job...", 60, this);
				return progDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent result) {
		// Branches are tested in order, so a result code such as RESULT_COMPLETE or RESULT_NO_SHOW
		// wins over the request-code tests that follow it.
		if (requestCode == REQUEST_CUSTOM_EXTRAS) {

			if (job.getStatus() == JobStatus.PAYMENT) {
				fromLoadtoComplete();
			}

		} else if (resultCode == RESULT_COMPLETE) {
			// The completion is passed on to whatever started this activity before the screen
			// moves to the vehicle's current job.
			setResult(RESULT_COMPLETE);

			Job temp = Vehicle.getInstance().getJob();
			refreshLayout(temp);

		} else if (resultCode == RESULT_NO_SHOW) {
			// The no-show target is the job the options screen left in CURRENT_JOB, which may
			// differ from the one shown.
			job = TranAirActionParams.CURRENT_JOB;
			if (getTranAirApp().isOnline()) {
				Vehicle.getInstance().noShow(job);
				refreshLayout(Vehicle.getInstance().getActiveJob());
			} else {
				getTranAirApp().noCommunication();
			}
		} else if (requestCode == REQUEST_FARE && resultCode == RESULT_OK) {
			Log.w("JobAcceptActivity", "starting PaymentActivity");
			Intent intent = new Intent(this, PaymentActivity.class);
			startActivityForResult(intent, REQUEST_LOAD);

		} else if (requestCode == REQUEST_FARE && resultCode == RESULT_GAC) {
			Intent intent = new Intent(this, PaymentActivity.class);
			startActivityForResult(intent, REQUEST_LOAD);
		} else if (requestCode == REQUEST_FARE && resultCode == RESULT_GAC_INAPP) {
			showNtPaymentResults();
		} else if (requestCode == REQUEST_END_MILEAGE && resultCode == RESULT_OK) {
			fromLoadtoComplete();
		} else if (resultCode == RESULT_REMAINING_TRIP) {
			Job nextJob = Vehicle.getInstance().getActiveJob();
			refreshLayout(nextJob);
		} else if (requestCode == BTN_OPTIONS || requestCode == 5 || requestCode == 6) {
			// An options result marked complete reuses the load button's action once; otherwise an
			// active job in PAYMENT goes through end mileage or straight to completion.
			if (TranAirActionParams.isComplete) {
				TranAirActionParams.isComplete = false;
				onClickView(BTN_LOAD);
			} else {
				if (Vehicle.getInstance().getActiveJob() != null && Vehicle.getInstance().getActiveJob().getStatus() == JobStatus.PAYMENT) {
					if (TranAirSettings.isMileageEnabled()) {
						TranAirActionParams.inputScreenType = TranAirActionParams.MILEAGE_SCREEN; // mileage input
						TranAirActionParams.MILEAGE_JOB = job;
						TranAirActionParams.mileageType = TranAirActionParams.MILEAGE_END; // end mileage
						Intent intentPayment = new Intent(this, InputActivity.class);
						startActivityForResult(intentPayment, REQUEST_END_MILEAGE);
					} else {
						Vehicle.getInstance().mileageEnd(job);
						fromLoadtoComplete();
					}
				}
			}

		} else {
			// Any other result just refreshes to the vehicle's active job.
			refreshLayout(Vehicle.getInstance().getActiveJob());
		}
	}

	/**
	 * Shows the payment breakdown. On OK it prints a customer receipt when a printer exists,
	 * stores the receipt, marks the job complete with its fare and total, and moves on to the
	 * active job.
	 */
	private void showNtPaymentResults() {
		Log.d("AuthCode", "Job hash in JobAcceptActivity: " + job.hashCode());
		Log.d("AuthCode", "PaymentResult hash in JobAcceptActivity: " + job.getPaymentResult().hashCode());
		Log.d("AuthCode", "In on-screen receipt: " + job.getPaymentResult().getAuthorizationNo());

		// toPlainString keeps the amounts out of exponent form, so a BigDecimal of 1.2E+1 shows as
		// 12.
		String msg = "Fare:      $" + job.getFare().toPlainString() + "\n";
		msg += "Tolls:     $" + job.getToll().toPlainString() + "\n";
		msg += "Voucher\n";
		msg += "Fee:       $" + job.getSurcharge().toPlainString() + "\n";
		msg += "Tip:       $" + job.getTip().toPlainString() + "\n";
		msg += "------------------\n";
		msg += "TOTAL:     $" + job.getTotal() + "\n\n";
		msg += "Auth-Code:  " + job.getPaymentResult().getAuthorizationNo();

		new AlertDialog.Builder(this).setTitle("NexTaxi payment was successful!").setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// print receipt here
				boolean duplicate = false;
				ReceiptInfo theReceipt = new ReceiptInfo(job);
				ReceiptType which = ReceiptType.CUSTOMER;
				Printer printer = DeviceManager.getInstance(JobAcceptActivity.this).getPrinter();
				// The receipt text is formatted to the printer's line width; without a printer the
				// driver is warned, but the receipt is still stored and the job completed.
				if (printer != null) {
					String formatter = TranAirSettings.getReceiptFormatter();
					String receiptText = ReceiptFormatterFactory.getReceiptFormatter(formatter).formatReceipt(which, theReceipt, printer.getLineWidth(), duplicate);
					printer.print(receiptText, null);
				} else {
					new AlertDialog.Builder(JobAcceptActivity.this).setTitle("No printer!").setMessage("No printer configured! Unable to print receipt! Please log out, go to settings, and configure a printer.").setPositiveButton("Ok", null).show();
				}

				// don't save any pre-auth receipts
				if (which != ReceiptType.PRE_AUTH) {
					Receipts.put(theReceipt);
				}
				// Completion comes after printing and storing, so the stored receipt reflects the
				// job before completion.
				Vehicle.getInstance().complete(job, job.getFare(), job.getTotal());

				refreshLayout(Vehicle.getInstance().getActiveJob());
			}
		}).show();
	}

	@Override
	protected boolean getIntendedMeterEnableState() {
		// The meter is meant to be enabled unless the active job is LOADED; with no active job it
		// is enabled.
		Job job = Vehicle.getInstance().getActiveJob();
		return job == null || job.getStatus() != JobStatus.LOADED;
	}

}
