/*
 * Shows an offered job, read from the shared static TranAirActionParams.OFFERED_JOB, with Accept
 * and Reject buttons, and blocks Back until the driver chooses. While the screen is started, a
 * self-rescheduling runnable on the application handler plays a reminder sound every 5 seconds.
 * Either button shows a progress dialog and, if online, sends the choice through the Vehicle
 * singleton and stops the reminder. The screen closes in one of two ways. A vehicle status of
 * ASSIGNED closes it and opens JobAcceptActivity. A job update for the same job number that is
 * rejected, cancelled, or accepted while the vehicle is ASSIGNED or LOADED also closes it.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

@SuppressLint("NewApi")
public class JobActivity extends TimerActivity implements
		OnVehicleStatusListener {

	private static final int REQUEST_ACCEPT = 1;
	/**
	 * Dialog id for the progress dialog shown while either an accept or a reject is pending;
	 * onCreateDialog builds it and both status callbacks remove it.
	 */
	private static final int REQUEST_REJECT = 2;

	private TextView statusView;

	/**
	 * Stays null when no offer was published; Accept and Reject then show an error and close the
	 * screen, and job status updates are ignored.
	 */
	private Job job = null; // Job offered

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		configureLayout();

	}

	private void configureLayout() {
		setContentView(R.layout.job);
		// setSystemUiVisibility exists only from Honeycomb on, so older devices skip it; this is
		// why the class suppresses the NewApi lint check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View root = findViewById(R.id.job);
			root.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}

		currentTimeView = (TextView) findViewById(R.id.current_time);

		statusView = (TextView) findViewById(R.id.current_status);
		waitView = (TextView) findViewById(R.id.wait_status);

		// Read once per creation, so an offer published after this screen was created is not
		// picked up.
		job = TranAirActionParams.OFFERED_JOB;

		String jobDesc = "No jobs";
		if (job != null) {
			jobDesc = job.getDescription();
		}

		TextView jobHeadingView = (TextView) findViewById(R.id.jobHeading);
		String zone = Vehicle.getInstance().getBookedZone();
		// For a booked zone of 4 and description "D" the heading reads "Job offer in Zone 4
		// ...\nD"; onStart later replaces this text.
		jobHeadingView.setText("Job offer in Zone " + zone + " ...\n" + jobDesc);

		View accept_view = findViewById(R.id.accept);
		// onClick below tells the two buttons apart by view id.
		accept_view.setOnClickListener(this);

		View reject_view = findViewById(R.id.reject);
		reject_view.setOnClickListener(this);

		// These status layouts are fields declared outside this class; unlike JobOptionsActivity,
		// no PTT button is set up.
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);

		// No PTT here
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
	}

	/**
	 * playAlert reposts itself, so removing its pending post from the shared handler is what ends
	 * the reminder loop.
	 */
	private void removeNotification() {
		getTranAirApp().getHandler().removeCallbacks(playAlert);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(getBaseContext(), "You must accept or reject the job!",
					Toast.LENGTH_SHORT).show();
			// Returning true consumes the key, so Back never reaches the superclass here.
			return true; // Disable Back button
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();

		((TranAirApplication) getApplication()).setOnVehicleStatusListener(this);

		// Update status views

		TextView jobHeadingView = (TextView) findViewById(R.id.jobHeading);
		// Overwrites the heading built in configureLayout with the launching intent's
		// "description" extra; without that extra the text is null.
		jobHeadingView.setText(getIntent().getStringExtra(
				"description"));
		// The first reminder plays 5 s after each start, since onStop cancels any pending one.
		if (job != null) {
			statusView.setText(job.getStatusDescription());
		}

		// Play new job notification after 5 seconds
		getTranAirApp().getHandler().postDelayed(playAlert, 5000);
	}

	/**
	 * Cancels the reminder before the superclass stops, so no sound plays while the screen is not
	 * visible.
	 */
	@Override
	protected void onStop() {
		// Remove pending notifications
		getTranAirApp().getHandler().removeCallbacks(playAlert);

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Also cancels on destroy, in case a post is still pending.
		removeNotification();
		super.onDestroy();
	}

	/**
	 * Runs first 5 s after onStart and then reschedules itself 5 s later each time, giving sounds
	 * at 5, 10, 15 s and so on, until its post is removed.
	 */
	private final Runnable playAlert = new Runnable() {

		public void run() {

			setNotificationSound(); // Reminder notification
			// every 5 sec
			getTranAirApp().getHandler().postDelayed(this, 5000);
		}
	};

	@Override
	public void onVehicleStatus(Vehicle vehicle) {
		// Only ASSIGNED changes the screen; any other status is logged as an error with an
		// exception carrying the status, and the screen stays up.
		switch (vehicle.getStatus()) {
			case ASSIGNED :
				// Finish dialog everytime here
				removeDialog(REQUEST_REJECT);
				// The progress dialog is removed and this screen finished before JobAcceptActivity
				// is started, so the new screen takes its place.
				finish();

				Intent intentJA = new Intent(this, JobAcceptActivity.class);
				startActivity(intentJA);
				break;

			default :
				Log.e("TranAir", "Ignoring VehicleStatus change in JobActivity!",
						new IllegalStateException("Status=" + vehicle.getStatus()));
				break;
		}
	}

	@Override
	public void onJobStatus(Vehicle vehicle, Job job) {
		// Updates for other job numbers, or arriving when no job is held, are dropped here and do
		// not reach the superclass.
		if (this.job != null && job.getJobNo().equals(this.job.getJobNo())) {
			// Finish dialog everytime in case of failure
			if (job.getStatus() == JobStatus.REJECTED
					|| job.getStatus() == JobStatus.CANCELLED) {
				removeDialog(REQUEST_REJECT);
				finish();
			}
			else if ((vehicle.getStatus() == VehicleStatus.ASSIGNED || vehicle
					.getStatus() == VehicleStatus.LOADED)
					&& job.getStatus() == JobStatus.ACCEPTED) {
				removeDialog(REQUEST_REJECT);
				finish();
			}
			else {
				// Status combinations not handled above fall back to the superclass handling.
				super.onJobStatus(vehicle, job);
			}
		}
	}

	@Override
	public void onClick(View v) {
		feedback.vibrate(100);
		clearNotification(); // Clear note.

		switch (v.getId()) {
			case R.id.accept : {
				// Ensure job is not null
				v.setEnabled(false);
				if (job != null) {
					// The dialog stays up after a successful send until a status callback removes
					// it; offline, it is removed at once.
					showDialog(REQUEST_REJECT);
					if (getTranAirApp().isOnline()) {
						Vehicle.getInstance().accept(job);
						// Stops the reminder sound once the answer has been sent.
						removeNotification();

						v.setEnabled(true);
					}
					else {
						getTranAirApp().noCommunication();
						removeDialog(REQUEST_REJECT);

						v.setEnabled(true);
					}
				}
				else {
					// With no offered job there is nothing to accept, so the screen closes.
					alertbox("Job Error", "No job assigned");
					finish();

					v.setEnabled(true);
				}
				break;
			}

			case R.id.reject : {
				// Confirm reject
				v.setEnabled(false);
				if (job != null) {
					// Same flow as Accept, reusing the same progress dialog id.
					showDialog(REQUEST_REJECT);
					if (getTranAirApp().isOnline()) {
						// The reply is sent only when online; it arrives back through onJobStatus.
						Vehicle.getInstance().reject(job);
						removeNotification();
						v.setEnabled(true);
					}
					else {
						getTranAirApp().noCommunication();
						removeDialog(REQUEST_REJECT);
						v.setEnabled(true);
					}
				}
				else {
					// As with Accept, a missing job closes the screen.
					alertbox("Job Error", "No job assigned");
					finish();
					v.setEnabled(true);
				}
				break;
			}
		}
	}

	// ////////////////////////////////////////////////
	// Activity Handling
	// ////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				default :
					break;
			}
		}
	}

	// ////////////////////////////////////////////////
	// Dialog Gen func
	// ////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only REQUEST_REJECT builds a dialog here; the instance is also kept in the inherited
		// progDialog field, and other ids go to the superclass.
		Dialog result;
		switch (id) {
			case REQUEST_REJECT :
				progDialog = new SelfAnimatingProgressDialog("Please wait",
						"Please wait...",
						60, this);
				result = progDialog;
				break;
			default :
				result = super.onCreateDialog(id);
				break;

		}

		return result;
	}

}
