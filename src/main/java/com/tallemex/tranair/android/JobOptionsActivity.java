/*
 * Shows the actions for the current job, read from the shared static
 * TranAirActionParams.CURRENT_JOB. The job's status picks the layout. ACCEPTED gives a pickup
 * screen with No Show and Callout; LOADED or SOON_TO_CLEAR gives a dropoff screen with Soon To
 * Clear. A null job or any other status closes the screen before any layout is set. Both layouts
 * share Message, Back, Ride Options, the status indicators and the PTT button. The buttons launch
 * other screens, send a callout through the Vehicle singleton, or hand a No Show result back to
 * the caller.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.Vehicle;

public class JobOptionsActivity extends TimerActivity {

	/**
	 * Request code for MessageActivity; onActivityResult does not act on it.
	 */
	private static final int REQUEST_MESSAGE = 1;
	/**
	 * Request code for the soon-to-clear InputActivity launch.
	 */
	private static final int REQUEST_STC = 3;

	private Job job = null; // Current job

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must be read before configureLayout, which picks the layout from this job's status.
		job = TranAirActionParams.CURRENT_JOB;

		configureLayout();
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		// Returning here, before setContentView, leaves no layout and no view fields set.
		if (job == null) {
			Log.w(this.getClass().getSimpleName(), "job is null");
			finish();
			return;
		}
		else if (job.getStatus() == JobStatus.ACCEPTED) {
			// Pickup layout: no-show and callout apply only before the passenger is loaded.
			setContentView(R.layout.jobacceptoptions);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				View root = findViewById(R.id.jobacceptoptions);
				root.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			}
			currentTimeView = (TextView) findViewById(R.id.current_time);

			View noshow_view = findViewById(R.id.noshow);
			noshow_view.setOnClickListener(this);

			View callout_view = findViewById(R.id.callout);
			callout_view.setOnClickListener(this);

			TextView headView = (TextView) findViewById(R.id.current_status);
			waitView = (TextView) findViewById(R.id.wait_status);

			noshow_view.setVisibility(View.VISIBLE);
			callout_view.setVisibility(View.VISIBLE);
			// For example, "Pickup at:\n" followed by the pickup address description.
			headView.setText("Pickup at:\n" + job.getPickupAddress().getDescription());
		}
		else if (job.getStatus() == JobStatus.LOADED
				|| job.getStatus() == JobStatus.SOON_TO_CLEAR) {
			// Dropoff layout, used once the job is loaded or already marked soon to clear.
			setContentView(R.layout.joboptions);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				View root = findViewById(R.id.joboptions);
				root.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			}
			currentTimeView = (TextView) findViewById(R.id.current_time);

			View soontoclear_view = findViewById(R.id.soontoclear);
			soontoclear_view.setOnClickListener(this);

			TextView headView = (TextView) findViewById(R.id.current_status);
			waitView = (TextView) findViewById(R.id.wait_status);
			soontoclear_view.setVisibility(View.VISIBLE);
			headView.setText("Dropoff at:\n" + job.getDropoffAddress().getDescription());
		}
		else {
			// Wrong status!
			finish();
			// Returning skips the common setup below, whose views exist only after a layout is
			// set.
			return;
		}

		// Common Configuration

		View message_view = findViewById(R.id.message);
		// Both layouts must contain message, back, rideoptions, the status layouts and ptt;
		// findViewById would otherwise return null and these calls would throw.
		message_view.setOnClickListener(this);

		View back_view = findViewById(R.id.back);
		back_view.setOnClickListener(this);

		View rideoptions_view = findViewById(R.id.rideoptions);
		rideoptions_view.setOnClickListener(this);

		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);

		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

		// PTT logic at the end
		View ptt_view = findViewById(R.id.ptt);
		// The PTT button is handed to the superclass last, after the rest of the layout is wired.
		super.setupPttButton(ptt_view);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The superclass still sees Back, but true is returned whatever it answers.
			super.onKeyDown(keyCode, event);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View v) {
		feedback.vibrate(100);

		switch (v.getId()) {
			case R.id.message : {
				v.setEnabled(false);

				Intent intentMessage = new Intent(this, MessageActivity.class);
				startActivityForResult(intentMessage, REQUEST_MESSAGE);

				v.setEnabled(true);
				break;
			}

			case R.id.callout : {
				v.setEnabled(false);
				// The callout request goes out for the current job, then this screen closes.
				Vehicle.getInstance().requestCallout(job);
				finish();

				v.setEnabled(true);
				break;
			}

			case R.id.back : {
				v.setEnabled(false);
				finish();

				v.setEnabled(true);
				break;
			}

			case R.id.noshow : {
				// Raise No Show dialog

				v.setEnabled(false);
				// Republishes the job in the shared field for whoever receives the No Show result.
				TranAirActionParams.CURRENT_JOB = job;
				if (getTranAirApp().isOnline()) {

					// The RESULT_NO_SHOW code is returned only when online; offline, the screen
					// stays open after the no-communication notice.
					this.setResult(RESULT_NO_SHOW);
					finish();
				}
				else {
					getTranAirApp().noCommunication();
				}

				v.setEnabled(true);
				break;
			}

			case R.id.rideoptions : {
				// show ride options screen here

				Intent intentRideOptions = new Intent(this, RideOptionsActivity.class);
				// The literal 1337 must match the check in onActivityResult, which closes this
				// screen when Ride Options returns.
				startActivityForResult(intentRideOptions, 1337);

				v.setEnabled(true);
				break;

			}

			case R.id.soontoclear : {
				// Open soon-to-clear input screen
				v.setEnabled(false);
				// The shared screen type and job are set before InputActivity is started, and this
				// screen closes right after the launch.
				TranAirActionParams.inputScreenType = TranAirActionParams.STC_SCREEN;
				TranAirActionParams.CURRENT_JOB = job;
				Intent intentSTC = new Intent(this, InputActivity.class);
				startActivityForResult(intentSTC, REQUEST_STC);
				finish();

				v.setEnabled(true);
				break;
			}
		}
	}

	// ////////////////////////////////////////////
	// Activity Configuration
	// ////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Closes on any result code for the Ride Options request; results for other request codes
		// are ignored.
		if (requestCode == 1337) {
			finish();
		}
	}

}
