/*
 * Screen for editing the wheelchair flag and passenger count of the job held in
 * TranAirActionParams.CURRENT_JOB. On save, the values are written into that job and sent through
 * the Vehicle singleton, by the multi-job or single-job call. The screen also closes when the job
 * reaches payment.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.Vehicle;

public class RideOptionsActivity extends NotificationBarActivity {
	
	private Job job;
	private CheckBox wheelchair;
	private EditText passengerCount;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Read from shared static state at creation; configureLayout dereferences it, so it must
		// be set before this activity starts.
		job = TranAirActionParams.CURRENT_JOB;
		
		configureLayout();
	}
	
	@SuppressLint("NewApi")
	private void configureLayout() {
		
		setContentView(R.layout.rideoptions);
		// The low-profile flag exists only from API 11, which is why the check and the NewApi
		// suppression are both needed.
		if (Build.VERSION.SDK_INT >= 11) findViewById(R.id.rideoptions).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		wheelchair = (CheckBox) findViewById(R.id.wheelchair);
		passengerCount = (EditText) findViewById(R.id.passengercount);
		View save = findViewById(R.id.save);
		save.setOnClickListener(this);
		
		wheelchair.setChecked(job.isWheelchairJob());
		passengerCount.setText(Integer.toString(job.getPassengerCount()));
		// Limits input to the number keypad, but empty text is still possible.
		passengerCount.setInputType(InputType.TYPE_CLASS_NUMBER);

		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
		
		View ptt_view = findViewById(R.id.ptt);
		super.setupPttButton(ptt_view);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			job.setIsWheelchairJob(wheelchair.isChecked());
			try {
				String passengers = passengerCount.getText().toString();
				Log.d("FOO", "Content of passengers: " + passengers);
				// Empty or non-numeric text throws NumberFormatException and falls back to 1; "0"
				// is accepted as typed.
				job.setPassengerCount(Integer.valueOf(passengers));
			} catch (NumberFormatException e) {
				Log.d("FOO", "NFE, defaulting to 1");
				job.setPassengerCount(1);
			}
			Vehicle vehicle = Vehicle.getInstance();
			if (job.isMultiJob()) {
				vehicle.multiJobRideOptions(job);
			} else {
				vehicle.jobRideOptions(job);
			}
			finish();
			return;
		}
	}
	
	@Override 
	public void onJobStatus(Vehicle vehicle, Job job) {
		// PAYMENT closes this screen, and any other status goes to the inherited handler.
		if (job.getStatus() == JobStatus.PAYMENT) {
			finish();
		} else {
			super.onJobStatus(vehicle, job);
		}
	}

}
