/*
 * Shows a fixed list of dispatch messages and sends the tapped one to the server. A tap opens a
 * 60-step progress dialog and sends the row's position plus one through Vehicle when the app is
 * online; otherwise it reports no communication and removes the dialog at once. onMessageReceived
 * removes the dialog and confirms with a toast when a reply containing "Recvd" arrives, and hands
 * every other message to the parent class. The status rows, the feedback vibrator and progDialog
 * are fields of the parent class, which this screen fills in.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleMessage;

public class SendMessageActivity extends NotificationBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * The order is significant: the message number sent is the index in this array plus one.
	 */
	private final String[] MESSAGE_COMMANDS = { 
			"Emergency - Need Police",
			"Break - 15 Minutes",
			"Break - 30 Minutes",
			"Break - 60 Minutes",
			"Break - Accident - Not Urgent",
			"Break - Accident - Out of Service",
			"Break - Accident - Need Tow",
			"Break - Accident - Need Ambulance",
			"Break - Locked Out of Vehicle",
			"Break - Stopped by Police",
			"Break - Vehicle Broken Down",
			"Break - Vehicle Broken Down - Need Tow",
			"Cancel Trip Requested by Customer",
			"Coming to Office",
			"Customer Requested Round Trip",
			"Destination Change",
			"ETA - 10 Minutes",
			"ETA - 20 Minutes",
			"ETA - 30 Minutes",
			"ETA - 60 Minutes",
			"Picked Up Extra Fare (Double Up)",
			"Picked Up Personal",
			"Returning to Pickup",
			"Request Call to Dispatch",
			"Request Additional Taxi",
			"Request Off Duty",
			"Waiting for Customer"
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		configureLayout();
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		setContentView(R.layout.sendmessage);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //dim navbar if supported
			// STATUS_BAR_HIDDEN is applied only on API levels that support setSystemUiVisibility.
			findViewById(R.id.sendmessage).setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}		

		View exit_view = findViewById(R.id.exit);
		exit_view.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.sendMessageList);
		listView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,MESSAGE_COMMANDS));
		listView.setOnItemClickListener(this);

		// These fields are declared in the parent class; assigning them here gives it the views of
		// this layout.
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
	public void onClick(View view) {
		// Every click vibrates for 100 ms before it is dispatched by id.
		feedback.vibrate(100);
		switch (view.getId()) {
		// Exit and switch back
		case R.id.exit: {
			view.setEnabled(false);
			finish();
			view.setEnabled(true);
		}
		break;
		}
	}
	
	@Override
	public void onMessageReceived(VehicleMessage message) {
		// A reply containing "Recvd" counts as the acknowledgement; removeDialog discards the
		// dialog, so the next send builds a fresh one.
		if (message.getText().contains("Recvd")) {
			removeDialog(DIALOG_SEND_MESSAGE);
			Toast.makeText(this, "Message was successfully sent to server.", Toast.LENGTH_SHORT).show();
		}
		else
			super.onMessageReceived(message);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		// 60 steps with the timeout alert enabled, which comes to about 18 s at the dialog's 300
		// ms step.
		case DIALOG_SEND_MESSAGE:
			progDialog = new SelfAnimatingProgressDialog("Please wait",
					"Sending message to dispatch...", 60, this);
			dialog = progDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long index) {
		// Only if the server receives this message, should we show it as "sent"
		showDialog(DIALOG_SEND_MESSAGE);
		// For example, tapping the first row, "Emergency - Need Police", sends message 1.
		if (getTranAirApp().isOnline())
			Vehicle.getInstance().message(position + 1);
		else {
			// Without a connection nothing is sent, and the dialog is removed straight away.
			getTranAirApp().noCommunication();
			removeDialog(DIALOG_SEND_MESSAGE);
		}
	}
}
