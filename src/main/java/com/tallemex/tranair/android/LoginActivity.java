/*
 * A landscape PIN-entry login screen: the digit buttons build a PIN in a read-only field that ends
 * in an underscore cursor, the arrow deletes the last digit (a long press closes the screen), and
 * go sends the PIN to Vehicle.logon while a progress dialog shows. The vehicle then reports back
 * through onVehicleStatus, which routes to odometer input or straight to ClearActivity, or counts
 * a failed attempt. The static flag TranAirActionParams.firstLoad is set again on pause and
 * destroy, so the next layout shows the "Enter Login" prompt.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleStatus;

public class LoginActivity extends NotificationBarActivity implements OnVehicleStatusListener, View.OnLongClickListener {

	/**
	 * False while the prompt text is shown; the first digit or arrow press replaces the prompt
	 * with a bare "_" cursor.
	 */
	private boolean edited;
	private EditText pinText;
	/**
	 * Static, so failed attempts are counted across every instance of this activity, not reset
	 * when the screen is recreated.
	 */
	private static int loginAttempts;
	/**
	 * Only its zero check is used, to clear the field before the first digit; the arrow never
	 * decrements it.
	 */
	private int digitCounter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Offline check comes before any layout is set, so a finished activity never wires up the
		// keypad.
		if (!getTranAirApp().isOnline()) {
			Toast.makeText(this, "You have not established a connection!", Toast.LENGTH_LONG).show();
			finish();
		} else {
			this.configureLayout();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Re-arms the prompt so the next configureLayout shows "Enter Login" again.
		TranAirActionParams.firstLoad = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		TranAirActionParams.firstLoad = true;
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		setContentView(R.layout.input);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			findViewById(R.id.input).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

		digitCounter = 0;
		pinText = (EditText) findViewById(R.id.pinfield);
		pinText.setClickable(false);
		pinText.setFocusable(false);

		View digit1View = findViewById(R.id.digit1);
		digit1View.setOnClickListener(this);

		View digit2View = findViewById(R.id.digit2);
		digit2View.setOnClickListener(this);

		View digit3View = findViewById(R.id.digit3);
		digit3View.setOnClickListener(this);

		View digit4View = findViewById(R.id.digit4);
		digit4View.setOnClickListener(this);

		View digit5View = findViewById(R.id.digit5);
		digit5View.setOnClickListener(this);

		View digit6View = findViewById(R.id.digit6);
		digit6View.setOnClickListener(this);

		View digit7View = findViewById(R.id.digit7);
		digit7View.setOnClickListener(this);

		View digit8View = findViewById(R.id.digit8);
		digit8View.setOnClickListener(this);

		View digit9View = findViewById(R.id.digit9);
		digit9View.setOnClickListener(this);

		View digit0View = findViewById(R.id.digit0);
		digit0View.setOnClickListener(this);

		View arrowView = findViewById(R.id.arrow);
		arrowView.setOnClickListener(this);
		arrowView.setLongClickable(true);
		arrowView.setOnLongClickListener(this);

		View goView = findViewById(R.id.go);
		goView.setOnClickListener(this);

		// The prompt is written only once per load cycle; when the flag is false the field keeps
		// its existing text.
		if (TranAirActionParams.firstLoad) {
			TranAirActionParams.firstLoad = false;
			pinText.setText("Enter Login");
			edited = false;
		}
	}

	@Override
	public void onVehicleStatus(Vehicle vehicle) {
		// Dismisses the progress dialog that go showed while waiting for this callback.
		this.removeDialog(DIALOG_LOGON);
		switch (vehicle.getStatus()) {
		case ASSIGNED:
		case CLEAR:
		case LOADED:
			setResult(RESULT_OK);

			// With odometer enabled, request code 700 makes onActivityResult open ClearActivity
			// after the mileage input returns.
			if (TranAirSettings.isOdometerEnabled()) {
				TranAirActionParams.inputScreenType = TranAirActionParams.ODOMETER_SCREEN;
				TranAirActionParams.mileageType = TranAirActionParams.MILEAGE_START;
				Intent intentMileage = new Intent(this, InputActivity.class);
				startActivityForResult(intentMileage, 700);
			} else {
				Intent intent = new Intent(this, ClearActivity.class);
				startActivityForResult(intent, REQUEST_CLEAR);
				return;
			}
			return;

		case INVALIDINPUT:
			// Checked before the increment, so the help dialog appears on the sixth wrong PIN:
			// five failures raise the count to 5, the sixth resets it to 0, shows the dialog, then
			// bumps it to 1.
			if (loginAttempts == 5) {
				loginAttempts = 0;
				new AlertDialog.Builder(this).setMessage("Please check your connection to the dispatch server or get help regrading logging in.").setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
			}
			loginAttempts += 1;

			Toast.makeText(this, "Wrong password entered.", Toast.LENGTH_SHORT).show();
			Vehicle.getInstance().errorLogin();
			return;

		default:
			break;
		}
		// Any other status reaches here and is only logged.
		Log.e("TranAir", "Ignoring VehicleStatus change in LoginActivity!", new IllegalStateException("Status=" + vehicle.getStatus()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code, including a return from ClearActivity, closes the login screen
		// whatever the result code.
		if (requestCode == 700) {
			Intent intent = new Intent(this, ClearActivity.class);
			startActivityForResult(intent, REQUEST_CLEAR);
		} else {
			finish();
		}
	}

	// *****CLICK HANDLER************
	@Override
	public void onClick(View view) {
		// Vibrate the device on click
		feedback.vibrate(100);
		switch (view.getId()) {

		case R.id.digit1:
		case R.id.digit2:
		case R.id.digit3:
		case R.id.digit4:
		case R.id.digit5:
		case R.id.digit6:
		case R.id.digit7:
		case R.id.digit8:
		case R.id.digit9:
		case R.id.digit0:
			view.setEnabled(false);

			// resets textview if not edited before
			if (!edited) {
				pinText.setText("_");
				edited = true;
			}
			if (digitCounter == 0) {
				pinText.setText("_");
			}
			digitCounter++;

			Button button = (Button) view;
			Editable getDigitText = pinText.getText();
			if (getDigitText != null) {
				String digitString = getDigitText.subSequence(0, getDigitText.length()).toString();
				// Replaces the trailing cursor with the pressed digit plus a new cursor, e.g.
				// "12_" with button "3" becomes "123_".
				digitString = digitString.substring(0, digitString.length() - 1) + button.getText().toString() + "_";
				char[] getDigitChars = digitString.toCharArray(); // to char
											// array for
											// textview
				pinText.setText(getDigitChars, 0, getDigitChars.length);
			}

			view.setEnabled(true);
			break;

		case R.id.arrow:
			view.setEnabled(false);
			Editable getArrowText = pinText.getText();
			if (getArrowText != null) {
				if (!edited) {
					pinText.setText("_");
					edited = true;
				} else {
					String arrowString = getArrowText.subSequence(0, getArrowText.length()).toString();
					// A lone cursor has nothing to delete; without this the substring below would
					// get a negative end index.
					if (arrowString.contentEquals("_")) {
						arrowString = "_";
					} else {
						// Drops the last digit and the cursor, then re-adds the cursor, e.g.
						// "123_" becomes "12_".
						arrowString = arrowString.substring(0, arrowString.length() - 2) + "_";
					}
					char[] getArrowChars = arrowString.toCharArray();
					pinText.setText(getArrowChars, 0, getArrowChars.length);
				}

			}

			view.setEnabled(true);
			break;

		case R.id.go:
			view.setEnabled(false);
			
			// get text in EditText and check that something was entered
			Editable getGoText = pinText.getText();
			// Requires at least one digit: a bare "_" or the unedited prompt is rejected with a
			// toast.
			if (!getGoText.toString().equals("_") && edited) {
				this.showDialog(DIALOG_LOGON);
				if(getTranAirApp().isOnline()){
					// Strips the cursor before sending, e.g. "123_" is sent as "123".
					Vehicle.getInstance().logon(pinText.getText().toString().replaceAll("_", ""));
				} 
				else {
					getTranAirApp().noCommunication();
					// The dialog was shown before the online check, so it must be removed here
					// when no request is sent.
					this.removeDialog(DIALOG_LOGON);
				}
			} else {
				Toast.makeText(this, "Please enter in a value", Toast.LENGTH_SHORT).show();

			}

			view.setEnabled(true);
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.arrow:
			finish();
			break;

		}
		// Returns true for every view, so the long click is always consumed.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOGON:
			// Built on first showDialog; because removeDialog discards it, each logon attempt
			// creates a fresh dialog.
			progDialog = new SelfAnimatingProgressDialog("Please wait", "Logging on...", 60, this);
			dialog = progDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

}
