/*
 * Screen for editing the TranAir advanced options: seven on/off radio groups plus unit ID and host
 * IP text fields. Their values are loaded from TranAirSettings when the layout is built and
 * written back only by save(). onCreate first tries to take the device out of airplane mode, then
 * configureLayout inflates the view, fills each control from its setting and attaches the change
 * listeners. The Save and Back buttons go through onClick, while the hardware back key asks in a
 * dialog whether to save. Radio changes only vibrate; nothing is stored until save() runs.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tallemex.tranair.TranAirSettings;

/**
 * Acts as its own radio group listener; button clicks arrive through onClick, which overrides a
 * handler inherited from NotificationBarActivity.
 */
public class AdvancedOptionsActivity extends NotificationBarActivity
		implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Free text fields whose contents are stored exactly as typed; no format check happens here.
	 */
	private EditText unitIdText;
	private EditText hostIpText;
	/**
	 * Each group holds an on and an off button. save() turns a group into a boolean by comparing
	 * the checked id with the on button's id, so a group with nothing checked (id -1) saves false.
	 */
	private RadioGroup pttRadioGroup;
	private RadioGroup mileageRadioGroup;
	private RadioGroup editPaymentRadioGroup;
	private RadioGroup printAddressRadioGroup;
	private RadioGroup destZoneRadioGroup;
	private RadioGroup odometerRadioGroup;
    private RadioGroup customExtrasRadioGroup;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Kept in an inherited field; configureLayout only checks it for null to warn that the
		// device has no Bluetooth.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
		// Reads the system airplane flag, taking 0 (off) when the setting is absent.
		boolean isEnabled = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		
		/* Make sure that the device cannot stay in flight mode. */
		if(isEnabled)
		{
			// Inside this branch isEnabled is true, so the ternary writes 0.
			Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
			// On SDK 16 and below, an ACTION_AIRPLANE_MODE_CHANGED broadcast with state false
			// announces the change; on newer versions only a toast is shown.
			if(Build.VERSION.SDK_INT <= 16)
			{
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", !isEnabled);
				sendBroadcast(intent);
			}
			else
			{
				Toast.makeText(this, "Could not disable airplane mode", Toast.LENGTH_LONG).show();
			}
		}

		configureLayout();
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		setContentView(R.layout.advanced_options);

		// SYSTEM_UI_FLAG_LOW_PROFILE exists from API 11, hence this guard and the NewApi
		// suppression on the method.
		if(Build.VERSION.SDK_INT >= 11) //Version 3.0 and above
		{
			View decorView = findViewById(R.id.advanced_options);
	
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		
		if (mBluetoothAdapter == null) {
			
			Toast.makeText(this, "There is no bluetooth on the device. Limited functions",
					Toast.LENGTH_SHORT).show();
		} 

		pttRadioGroup = (RadioGroup) findViewById(R.id.pttmode_toggle);
		RadioButton pttOnButton = (RadioButton) findViewById(R.id.ptt_on);
		RadioButton pttOffButton = (RadioButton) findViewById(R.id.ptt_off);
		// The local mode buttons are disabled so they cannot be chosen, and save() reads nothing
		// from them.
		final RadioButton localOnButton = (RadioButton) findViewById(R.id.local_on);
		localOnButton.setEnabled(false);
		final RadioButton localOffButton = (RadioButton) findViewById(R.id.local_off);
		localOffButton.setEnabled(false);

		mileageRadioGroup = (RadioGroup) findViewById(R.id.mileage_toggle);
		RadioButton mileageOnButton = (RadioButton) findViewById(R.id.mileage_on);
		RadioButton mileageOffButton = (RadioButton) findViewById(R.id.mileage_off);

		editPaymentRadioGroup = (RadioGroup) findViewById(R.id.editpayment_toggle);
		RadioButton editPaymentOnButton = (RadioButton) findViewById(R.id.editpayment_on);
		RadioButton editPaymentOffButton = (RadioButton) findViewById(R.id.editpayment_off);

		printAddressRadioGroup = (RadioGroup) findViewById(R.id.printaddress_toggle);
		RadioButton printAddressOnButton = (RadioButton) findViewById(R.id.printaddress_on);
		RadioButton printAddressOffButton = (RadioButton) findViewById(R.id.printaddress_off);

		odometerRadioGroup = (RadioGroup) findViewById(R.id.odometer_toggle);
		RadioButton odometerOnButton = (RadioButton) findViewById(R.id.odometer_on);
		RadioButton odometerOffButton = (RadioButton) findViewById(R.id.odometer_off);
		
		destZoneRadioGroup = (RadioGroup) findViewById(R.id.destzone_toggle);
		RadioButton destZoneOnButton = (RadioButton) findViewById(R.id.destzone_on);
		RadioButton destZoneOffButton = (RadioButton) findViewById(R.id.destzone_off);

        customExtrasRadioGroup = (RadioGroup) findViewById(R.id.customextras_toggle);
        RadioButton customExtrasOnButton = (RadioButton) findViewById(R.id.customextras_on);
        RadioButton customExtrasOffButton = (RadioButton) findViewById(R.id.customextras_off);

		unitIdText = (EditText) findViewById(R.id.unitid);
		hostIpText = (EditText) findViewById(R.id.hostip);

		Button save = (Button) findViewById(R.id.save);
		// Both buttons route to onClick below, which tells them apart by view id.
		save.setOnClickListener(this);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		// Each group is preset from its stored value before its listener is attached, so these
		// initial setChecked calls do not trigger the vibration in onCheckedChanged.
		if (TranAirSettings.isPttEnabled())
			pttOnButton.setChecked(true);
		else
			pttOffButton.setChecked(true);
		
		pttRadioGroup.setOnCheckedChangeListener(this);

		if (TranAirSettings.isMileageEnabled())
			mileageOnButton.setChecked(true);
		else
			mileageOffButton.setChecked(true);
		mileageRadioGroup.setOnCheckedChangeListener(this);

		if (TranAirSettings.isOdometerEnabled())
			odometerOnButton.setChecked(true);
		else
			odometerOffButton.setChecked(true);
		odometerRadioGroup.setOnCheckedChangeListener(this);

		if (TranAirSettings.isEditPaymentEnabled())
			editPaymentOnButton.setChecked(true);
		else
			editPaymentOffButton.setChecked(true);
		editPaymentRadioGroup.setOnCheckedChangeListener(this);

		if (TranAirSettings.isPrintAddressEnabled())
			printAddressOnButton.setChecked(true);
		else
			printAddressOffButton.setChecked(true);
		printAddressRadioGroup.setOnCheckedChangeListener(this);

		if (TranAirSettings.isFlagDestEnabled())
			destZoneOnButton.setChecked(true);
		else
			destZoneOffButton.setChecked(true);
		destZoneRadioGroup.setOnCheckedChangeListener(this);
		
		if(TranAirSettings.isCustomExtrasEnabled())
		    customExtrasOnButton.setChecked(true);
		else
		    customExtrasOffButton.setChecked(true);
		customExtrasRadioGroup.setOnCheckedChangeListener(this);

		// The text fields show the stored values; save() writes them back as plain strings.
		hostIpText.setText(TranAirSettings.getHostIp());
		unitIdText.setText(TranAirSettings.getUnitId());

		// These assignments fill inherited fields with the status rows of this layout.
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// The back key is consumed: instead of leaving, the screen shows a dialog offering to
		// save, and returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to save changes?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * Yes only saves and shows the toast, leaving this screen open; No closes it without saving.
	 * Any other button value falls through the switch.
	 */
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				save();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
			}
		}
	};

	/**
	 * Reads the current state of every control, so radio or text changes are lost if the activity
	 * finishes without this call.
	 */
	private void save() {
		TranAirSettings
				.setOdometerEnabled(odometerRadioGroup.getCheckedRadioButtonId() == R.id.odometer_on);
		TranAirSettings.setPttEnabled(pttRadioGroup.getCheckedRadioButtonId() == R.id.ptt_on);
		TranAirSettings
				.setMileageEnabled(mileageRadioGroup.getCheckedRadioButtonId() == R.id.mileage_on);
		TranAirSettings
				.setPrintAddressEnabled(printAddressRadioGroup.getCheckedRadioButtonId() == R.id.printaddress_on);
		TranAirSettings
				.setEditPaymentEnabled(editPaymentRadioGroup.getCheckedRadioButtonId() == R.id.editpayment_on);
		TranAirSettings
				.setFlagDestEnabled(destZoneRadioGroup.getCheckedRadioButtonId() == R.id.destzone_on);
        TranAirSettings
                .setCustomExtrasEnabled(customExtrasRadioGroup.getCheckedRadioButtonId() == R.id.customextras_on);
		TranAirSettings.setUnitId(unitIdText.getText().toString());
		TranAirSettings.setHostIp(hostIpText.getText().toString());

		Toast.makeText(this, "Advanced options saved!", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onClick(View v) {
		// Every click first vibrates through the inherited feedback object with a value of 100.
		feedback.vibrate(100);

		switch (v.getId()) {
		case R.id.save:
			// The button is disabled while save and finish run, then re-enabled. finish() only
			// schedules the close, so the call returns and the re-enable line still executes.
			v.setEnabled(false);
			save();
			finish();
			v.setEnabled(true);
			break;
		case R.id.back:
			v.setEnabled(false);
			finish();
			v.setEnabled(true);
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Selection changes are not stored here; only save() persists them.
		feedback.vibrate(100);
	}

}
