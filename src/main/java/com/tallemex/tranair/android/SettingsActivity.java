/*
 * Settings screen where the user adjusts metric units, window brightness and notification volume,
 * which save then persists through TranAirSettings and the system brightness setting. onCreate
 * builds the layout through configureLayout and then seeds the controls from stored values. The
 * seek bar callback applies each change at once. Holding the menu key, or long-pressing the
 * advanced button, leads after a password check to a context menu that opens lockdown, Bluetooth,
 * advanced and push-to-talk screens. The lockdown path reads a ConfigHelper config cached in
 * mHelper and counts failed password entries in it. It then either reopens the most recently
 * blocked app or opens the configuration screen.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tallemex.tranair.TranAirSettings;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class SettingsActivity extends NotificationBarActivity implements
		SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener,
		View.OnLongClickListener {

	/**
	 * Item IDs for the context menu on advancedOptions. onContextItemSelected switches on them,
	 * and onCreateContextMenu adds them in this order, so PUSH_TO_TALK sits at index 3.
	 */
	private static final int LOCKDOWN_SETUP = 1;
	private static final int BLUETOOTH_SETUP = 2;
	private static final int ADVANCED_OPTIONS = 3;
	private static final int PUSH_TO_TALK = 4;

	private static final String ADVANCED_SETTINGS_PASSWORD = "tasettings";

	private RadioGroup metricRadioGroup;
	private SeekBar backLightControl;
	private SeekBar volumeControl;
	private View advancedOptions;

	private AudioManager audioManager;
	private final String homePackageName = null;
	/**
	 * Window brightness as progress divided by 100, changed only by onProgressChanged; if the
	 * backlight bar never reports a change, save uses this starting 0.5.
	 */
	private float backLightValue = .5f;
	/**
	 * Event time of the first menu key-down of the current press, or 0 while the key is up;
	 * together with menuFired it makes a long hold open the password dialog once.
	 */
	private long menuTime;
	private boolean menuFired;

	/**
	 * Holds the brightness loaded from TranAirSettings; save later reuses it for the values scaled
	 * by 255 and by 100.
	 */
	private int SysBackLightValue = 0;
	/**
	 * Volume chosen on the bar, kept in step by onProgressChanged and stored by save.
	 */
	private int SysVolumeValue = 0;

	// --------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		boolean airplane = Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;

		mPackageManager = getPackageManager();

		// Airplane mode is written back as off, since airplane is true in this branch and the
		// ternary yields 0.
		if (airplane) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, airplane ? 0 : 1);
			// Post an intent to reload
			if (Build.VERSION.SDK_INT <= 16) {
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", !airplane);
				sendBroadcast(intent);
			} else {
				Toast.makeText(this, "Could not disable airplane mode",
						Toast.LENGTH_LONG).show();
			}
		}

		// Must run first: it sets the content view and assigns backLightControl, volumeControl and
		// audioManager, which the lines below use.
		configureLayout();

		metricRadioGroup = (RadioGroup) findViewById(R.id.metric_toggle);

		RadioButton metricOn = (RadioButton) findViewById(R.id.metric_on);
		RadioButton metricOff = (RadioButton) findViewById(R.id.metric_off);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A missing adapter only triggers a warning; the screen still opens.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this,
					"There is no bluetooth on the device. Limited functions",
					Toast.LENGTH_SHORT).show();
		}

		advancedOptions = findViewById(R.id.advanced_options);
		View diagMode = findViewById(R.id.advanced_options_button);
		diagMode.setOnLongClickListener(this);

		// Once advancedOptions is registered, a performLongClick on it opens the menu built in
		// onCreateContextMenu.
		registerForContextMenu(advancedOptions);

		if (TranAirSettings.isMetricEnabled())
			metricOn.setChecked(true);
		else
			metricOff.setChecked(true);

		// Attached after the initial check, so selecting the stored value here does not vibrate
		// through onCheckedChanged.
		metricRadioGroup.setOnCheckedChangeListener(this);

		SysBackLightValue = TranAirSettings.getBrightness();
		// The listener is already attached, so setProgress runs onProgressChanged whenever the
		// value differs. That applies the stored brightness to the window and to backLightValue at
		// once.
		backLightControl.setProgress(SysBackLightValue);

		SysVolumeValue = TranAirSettings.getVolume();
		// Likewise replaces the stream volume set in configureLayout with the stored one and
		// applies it to the notification stream.
		volumeControl.setProgress(SysVolumeValue);
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		setContentView(R.layout.settings);
		// The version check guards the newer view API, and the annotation silences lint for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View decorView = findViewById(R.id.settings);
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}
		backLightControl = (SeekBar) findViewById(R.id.backlightcontrol);
		backLightControl.setOnSeekBarChangeListener(this);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		volumeControl = (SeekBar) findViewById(R.id.volumecontrol);
		volumeControl.setOnSeekBarChangeListener(this);
		// The bar's range matches the notification stream's, so each progress step is one volume
		// step.
		volumeControl.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		volumeControl.setKeyProgressIncrement(1);
		volumeControl.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		View save = findViewById(R.id.save);
		// Save and back are both handled in onClick below.
		save.setOnClickListener(this);

		View back = findViewById(R.id.back);
		back.setOnClickListener(this);

		View reset = findViewById(R.id.reset);

		reset.setVisibility(View.GONE);

		// These status fields are inherited from the superclass and are assigned here from the
		// settings layout.
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
	}

	// --------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
	}

	// --------------------------------------------------------------------------
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar.getId() == R.id.backlightcontrol) {
			// Example: progress 50 gives 0.5; a progress of 0 is raised to 0.01 so the window is
			// never given brightness 0.
			backLightValue = (float) progress / 100.0f;
			if (backLightValue == 0.0f)
				backLightValue = 0.01f;
			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = backLightValue;
			getWindow().setAttributes(layout);
		} else if (seekBar.getId() == R.id.volumecontrol) {
			// The flags show the system volume panel and play a sound at the new level on every
			// change, including the one caused by setProgress in onCreate.
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			SysVolumeValue = progress;
		}
	}

	// --------------------------------------------------------------------------
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	// --------------------------------------------------------------------------
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True marks the key as consumed; only keys other than back and menu reach super.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage("Do you want to save changes?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Holding menu repeats key-down events: the first records the start time, and later
			// ones test for more than 2000 ms. Example: start at 10000 and repeat at 12100 gives
			// 2100, which opens the dialog. menuFired blocks further dialogs until onKeyUp clears
			// menuTime.
			if (menuTime == 0) {
				menuTime = event.getEventTime();
				menuFired = false;
			} else {
				if ((event.getEventTime() - menuTime) > 2000 && !menuFired) {
					menuFired = true;
					final EditText input = new EditText(this);
					new AlertDialog.Builder(this)
							.setTitle("Authentication Required")
							.setMessage("Please enter your admin password:")
							.setView(input)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											authenticateSettings(input
													.getText().toString());
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				}
			}
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		// Releasing menu resets the timer so the next press is timed from scratch.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			menuTime = 0;
		else
			result = super.onKeyUp(keyCode, event);

		return result;
	}

	// --------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, LOCKDOWN_SETUP, 0, "Lockdown Setup");
		menu.add(0, BLUETOOTH_SETUP, 0, "Bluetooth Setup");
		menu.add(0, ADVANCED_OPTIONS, 0, "Advanced Options");
		menu.add(0, PUSH_TO_TALK, 0, "Push to Talk Setup");

		if (!TranAirSettings.isPttEnabled()) {
			// Index 3 is the fourth item added, Push to Talk Setup, which is enabled only when
			// push-to-talk is on.
			menu.getItem(3).setEnabled(false);
		} else {
			menu.getItem(3).setEnabled(true);
		}
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		Intent intentBluetoothSetup;

		switch (item.getItemId()) {
		// Lockdown asks for the admin password, which submitPassword checks.
		case LOCKDOWN_SETUP:
			final EditText input = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Authentication Required")
					.setMessage("Please enter your admin password:")
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							submitPassword(input.getText().toString());
						}
					}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;

		case BLUETOOTH_SETUP:
			intentBluetoothSetup = new Intent(this,
					BluetoothConfigActivity2.class);
			startActivity(intentBluetoothSetup);

			break;

		case ADVANCED_OPTIONS:
			Intent intentAdvancedOptions = new Intent(this,
					AdvancedOptionsActivity.class);
			startActivity(intentAdvancedOptions);
			break;
		case PUSH_TO_TALK:
			Intent intentPTTOptions = new Intent(this,
					PTTOptionsActivity.class);
			startActivity(intentPTTOptions);
			break;

		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	// --------------------------------------------------------------------------
	private void authenticateSettings(String passwd) {
		// On a match, the long click opens the context menu on advancedOptions.
		if (passwd.equals(ADVANCED_SETTINGS_PASSWORD)) {
			advancedOptions.performLongClick();
		} else {
			Toast.makeText(this, "Wrong password", Toast.LENGTH_LONG).show();
		}
	}

	// --------------------------------------------------------------------------
	private void submitPassword(String passwd) {
		// Uses the cached config first and falls back to readConfig; null means readConfig already
		// showed an error and called finish.
		ConfigHelper.Config config = mHelper.getConfig();
		if (config == null)
			config = readConfig();
		if (config == null)
			return;
		// Testing mode skips the password check and goes straight to the success branch.
		if (!getTranAirApp().isTestingMode()
				&& !passwd.equals(calculatePassword())) {
			int numberOfAttempts = config.getFailedAuthenticationCount();
			// While the stored counter is below 4, each failure increments and saves it. Example:
			// counter 0 becomes 1 and the message gets 5-0-1=4; counter 3 becomes 4 and gets 1.
			// From 4 on, the counter stays and only the failure time is stored.
			if (numberOfAttempts < 4) {
				config.setFailedAuthenticationCount(numberOfAttempts + 1);
				writeConfig(config);
				String warning = getResources().getString(
						R.string.unsuccessful_password_entry_warning);
				Toast.makeText(
						this,
						String.format(
								warning,
								30,
								5,
								5 - numberOfAttempts - 1),
						Toast.LENGTH_LONG).show();
			} else {
				config.setFailedAuthenticationTime(new Date());
				writeConfig(config);
			}
		} else {
			Intent intent = getIntent();
			// The launching intent may carry the most recently blocked package under a key built
			// from two string resources.
			String mostRecentlyBlocked = intent
					.getStringExtra(getString(R.string.package_prefix)
							+ getString(R.string.most_recently_blocked));
			if (config.isRestricted() && mostRecentlyBlocked != null
					&& !mostRecentlyBlocked.equalsIgnoreCase("")
					&& !mostRecentlyBlocked.equalsIgnoreCase(homePackageName)) {
				Intent appIntent = mPackageManager
						.getLaunchIntentForPackage(mostRecentlyBlocked);
				if (appIntent == null) {
					Toast.makeText(this, R.string.Error_App_Cannot_Be_Launched,
							Toast.LENGTH_LONG).show();
					showConfiguration();
				} else {
					try {
						// setPackage limits resolution of the launch intent to that package.
						appIntent.setPackage(mostRecentlyBlocked);
						startActivity(appIntent);
						// Removed after a launch, so a later correct entry on this screen opens
						// the configuration screen instead.
						intent.removeExtra(getString(R.string.package_prefix)
								+ getString(R.string.most_recently_blocked));
					} catch (ActivityNotFoundException anf) {
						Toast.makeText(this,
								R.string.Error_App_Cannot_Be_Launched,
								Toast.LENGTH_LONG).show();
						showConfiguration();
					}
				}
			} else {
				showConfiguration();
			}
		}
	}

	// --------------------------------------------------------------------------
	private void showConfiguration() {
		final Intent intentConfig = new Intent(this,
				ConfigurationActivity.class);
		// The static screen type is set before startActivity so it is in place when the
		// configuration screen starts.
		TranAirActionParams.configurationScreenType = TranAirActionParams.DISABLED_SETTINGS;
		startActivity(intentConfig);
	}

	// --------------------------------------------------------------------------
	private static String calculatePassword() {
		return "taskpro";
	}

	// --------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clearing the cached config forces the next readConfig to read from storage again.
		mHelper.setConfig(null);
	}

	// --------------------------------------------------------------------------
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A helper may not exist yet here. The cache is cleared so every resume reads the config
		// afresh, and a failed read closes the screen.
		if (mHelper == null)
			mHelper = new ConfigHelper(this);
		mHelper.setConfig(null);
		ConfigHelper.Config config = readConfig();
		if (config == null) {
			Toast.makeText(
					this,
					getString(R.string.Error_Could_Not_Load_Allowed_Apps_From_Config_File),
					Toast.LENGTH_LONG).show();
			finish();
		} else if (!config.isRestricted()) {
		}
	}

	// --------------------------------------------------------------------------
	private ConfigHelper.Config readConfig() {
		// Returns the cached config, otherwise reads it. Each failure shows a toast and calls
		// finish, but finish does not end this method, so null is returned and callers must check
		// for it.
		if (mHelper == null)
			mHelper = new ConfigHelper(this);

		ConfigHelper.Config config = mHelper.getConfig();

		if (config == null) {
			try {
				config = mHelper.read();
			} catch (ConfigHelper.ConfigException e) {
				Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
						Toast.LENGTH_LONG).show();
				finish();
			} catch (IOException ioexception) {
				Toast.makeText(this,
						R.string.Error_Config_File_Is_Not_Accessible,
						Toast.LENGTH_LONG).show();
				finish();
			} catch (ParseException e) {
				Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}

		return config;
	}

	// --------------------------------------------------------------------------
	private void writeConfig(ConfigHelper.Config config) {
		try {
			// Any write failure is shown as a corrupt-file toast; the caller is not told.
			mHelper.write(config);
		} catch (ConfigHelper.ConfigException | IOException e) {
			Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
					Toast.LENGTH_LONG).show();
		}
	}

	// --------------------------------------------------------------------------
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Changing units only vibrates; the choice is stored only by save.
		feedback.vibrate(100);
	}

	// --------------------------------------------------------------------------
	public boolean onLongClick(View view) {
		// Returns true for every view, so every long click is consumed.
		feedback.vibrate(100);

		switch (view.getId()) {

		case R.id.advanced_options_button:
			// In testing mode the menu opens without a password.
			if (getTranAirApp().isTestingMode()) {
				advancedOptions.performLongClick();
			} else {
				final EditText input = new EditText(this);
				new AlertDialog.Builder(this).setTitle("Authentication Required")
						.setMessage("Please enter your admin password:")
						.setView(input)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								authenticateSettings(input.getText().toString());
							}
						}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
			break;

		}

		return true;
	}

	// --------------------------------------------------------------------------
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// save returns true on every path, so Yes always finishes after saving; No
				// finishes without saving.
				if (save())
					finish();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
			}
		}
	};

	// --------------------------------------------------------------------------
	public void onClick(View view) {
		feedback.vibrate(100);

		switch (view.getId()) {

		case R.id.save:
			// The button is disabled while save runs and re-enabled afterwards; finish does not
			// end this method, so the re-enable still runs.
			view.setEnabled(false);
			if (save()) {
				setResult(RESULT_OK);
				finish();
			}
			view.setEnabled(true);
			break;

		case R.id.back:
			view.setEnabled(false);
			// Back leaves without saving.
			finish();
			view.setEnabled(true);
			break;
		}
	}

	// --------------------------------------------------------------------------
	private boolean save() {
		TranAirSettings.setMetricEnabled(metricRadioGroup
				.getCheckedRadioButtonId() == R.id.metric_on);
		// Volume is stored from SysVolumeValue, the last value the bar reported.
		TranAirSettings.setVolume(SysVolumeValue);
		// Brightness is written twice: scaled by 255 into the system setting, and scaled by 100
		// into TranAirSettings, which onCreate loads back into the bar. Example: 0.5 gives 127
		// (127.5 truncated) and 50.
		SysBackLightValue = (int) (backLightValue * 255);
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, SysBackLightValue);
		SysBackLightValue = (int) (backLightValue * 100);
		TranAirSettings.setBrightness(SysBackLightValue);
		Toast.makeText(this, "Options saved successfully...", Toast.LENGTH_SHORT)
				.show();
		return true;
	}
}
