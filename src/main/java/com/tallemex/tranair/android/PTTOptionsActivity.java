/*
 * Screen for editing the push-to-talk server address and password. On creation it fills the fields
 * from TranAirSettings and raises the music volume. Saving happens through the Save button or the
 * Yes choice in the back-key dialog, and either way it writes the settings. When PTT is enabled,
 * saving also reconnects the Mumble service: it disconnects on a background thread, splits the
 * address into host and port, waits for the disconnect to finish, then hands a connect intent
 * straight to the service. Connection, service and status fields are inherited from
 * NotificationBarActivity.
 */
package com.tallemex.tranair.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tallemex.tranair.TranAirSettings;

import org.pcgod.mumbleclient.service.MumbleService;

public class PTTOptionsActivity extends NotificationBarActivity {

	private EditText pttAddressText;
	private EditText pttPasswordText;	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		configureLayout();
	}

	private void configureLayout() {
		setContentView(R.layout.ptt_options);
		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		pttAddressText = (EditText) findViewById(R.id.ptt_address);
		EditText pttUsernameText = (EditText) findViewById(R.id.ptt_username);
		// The username field is hidden because save uses the unit ID as the Mumble username.
		pttUsernameText.setVisibility(View.GONE);
		pttPasswordText = (EditText) findViewById(R.id.ptt_password);

		String address = TranAirSettings.getPttAddress();
		// Only an empty stored address falls back to the dispatch host; null is passed to setText
		// unchanged.
		if (address != null && address.isEmpty()) {
			address = chopDispatchAddress();
		}
		pttAddressText.setText(address);

		pttPasswordText.setText(TranAirSettings.getPttPassword());
		AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Each time the layout is built, the music stream is set to its maximum and the system
		// volume UI is shown.
		myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_SHOW_UI);

		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
	}

	// Extracts the bare host name from the dispatch host setting
	private static String chopDispatchAddress() {
		String hostname = TranAirSettings.getHostIp();
		if (hostname == null || hostname.isEmpty()) {
			return new String("");
		}
		String[] hostnameParts = hostname.split("/");
		int index = 0;
		if (hostnameParts[index].equals("http:") || hostnameParts[index].equals("https:")) {
			index++;
		}
		if (hostnameParts[index].isEmpty()) {
			index++;
		}

		return hostnameParts[index].split(":")[0];
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is consumed here, so leaving the screen depends on the dialog's choice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			new AlertDialog.Builder(this)
					.setMessage("Do you want to save changes?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// Dialog box for saving changes to settings or not
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int button){

			switch (button) {
			case DialogInterface.BUTTON_POSITIVE:
				save();
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
			}
		}
	};

	private void save() {
		// Settings are written before the enabled check, so they persist even when PTT is off.
		TranAirSettings.setPttAddress(pttAddressText.getText().toString());
		TranAirSettings.setPttPassword(pttPasswordText.getText().toString());

		boolean pttEnabled = TranAirSettings.isPttEnabled();

		if (pttEnabled) {
			
			if (myConnection == null) {
				setupConnection();
			}

			mService = myConnection.getService();
			// If the service is not bound yet, save returns early: settings stay written but no
			// reconnect or toast happens.
			if (mService == null){
				return;
			}

			mService.unregisterObserver(myServiceObserver);

			prevUser=null;

			// must do this in the background
			Thread disconnectThread = new Thread(new Runnable() {
				public void run() {
					mService.disconnect();
				}
			});
			disconnectThread.start();

			String id = TranAirSettings.getUnitId(); 
			String addr   = TranAirSettings.getPttAddress();
			String pwd    = TranAirSettings.getPttPassword();

			final String server;
			final int port;
			// "voice" gives port 64738 and "voice:1234" gives 1234; more than one colon gives
			// server "" and port -1. A non-numeric port also gives port -1.
			String[] server_and_port = addr.split(":");
			if (server_and_port.length == 1) {
				server = server_and_port[0];
				port = 64738;
			} else if (server_and_port.length == 2) {
				server = server_and_port[0];
				port = parsePort(server_and_port[1]);
			} else {
				server = "";
				port = -1;
			}

			final Intent connectionIntent = new Intent(this, MumbleService.class);
			connectionIntent.setAction("mumbleclient.action.CONNECT");
			connectionIntent.putExtra("mumbleclient.extra.HOST",     server);
			connectionIntent.putExtra("mumbleclient.extra.PORT",     port);
			connectionIntent.putExtra("mumbleclient.extra.USERNAME", id);
			connectionIntent.putExtra("mumbleclient.extra.PASSWORD", pwd);
			if (myConnection == null) {
				setupConnection();
			}
			mService=myConnection.getService();
			try {
				// Waiting here keeps the connect intent from reaching the service while the old
				// session is still closing. If interrupted, the flag is restored and the connect
				// still goes ahead.
				disconnectThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The intent goes to onStartCommand directly with -1 flags and start ID rather than
			// through startService.
			mService.onStartCommand(connectionIntent, -1, -1);

			goBackToYourRoom();
		}
		Toast.makeText(this, "Push to Talk options saved!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns -1 for text that is not an integer; no range check is made, so "99999" returns
	 * 99999.
	 */
	private static int parsePort(String text) {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Vibrates for 100 ms on each click. finish() does not end the method, so the button is
	 * re-enabled after the save and finish calls have run.
	 */
	public void onClick(View v) {
		feedback.vibrate(100L);
		switch (v.getId()) {
		case R.id.save:
			v.setEnabled(false);
			save();
			// Only this path sets RESULT_OK; saving through the back-key dialog finishes without
			// setting a result.
			setResult(Activity.RESULT_OK);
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

	
}
