/*
 * Shows the zones parsed from the vehicle's zone string and lets the driver bid on a zone, or go
 * to the bid, book or exit actions. While the activity is started, a handler asks the vehicle for
 * zones every 45 seconds. The onZoneUpdate callback then rebuilds the list from the latest zone
 * string and dismisses the zones progress dialog. Vehicle status callbacks refresh the status
 * header, and they finish this screen for statuses that belong to other screens. The static
 * firstLoadZones flag is true during creation and after destruction, and false once the layout is
 * built.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;

import java.util.ArrayList;
import java.util.Vector;

@SuppressLint("NewApi")
public class ZonesActivity extends TimerActivity implements OnZoneUpdateListener, AdapterView.OnItemClickListener, OnBookingListener,
												OnVehicleStatusListener {
	
	/** -------------- private constants/attributes for this class ------------- **/
	private static final String COL_DIV = ",";
	/**
	 * The caret is escaped because String.split takes a regular expression, where a bare caret
	 * would match the start of input rather than the character.
	 */
	private static final String ROW_DIV = "\\^";
	
	// state variables
	private TextView statusView;

	// adapters
	private ZonesListViewAdapter adapter;
		
	/**
	 * itemList feeds the adapter and zonesListed keeps the parsed fields; for parsed rows both
	 * share indexes, so a list position can be looked up in zonesListed.
	 */
	private ArrayList<Object> itemList;
	private Vector<String[]> zonesListed;
	
	/**
	 * Request codes passed with InputActivity so that results from the bid and book screens can be
	 * told apart.
	 */
	private static final int REQUEST_BID = 8;
	private static final int REQUEST_BOOK = 10;
	
	private static final int REFRESH_RATE = 45; // zone refresh rate in seconds.
	private final Handler refreshHandler = new Handler();
	/**
	 * Requests zones and then re-posts itself, so the request repeats every 45 * 1000 = 45000 ms
	 * until onStop or onDestroy removes the callback.
	 */
	private final Runnable invokeRefresh = new Runnable() {
		public void run() {
			Vehicle.getInstance().zone();
			refreshHandler.postDelayed(this, REFRESH_RATE * 1000);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		// Set before super.onCreate and cleared after configureLayout, so the flag is true only
		// while creation runs.
		TranAirActionParams.firstLoadZones = true;
		super.onCreate(icicle);
		setContentView(R.layout.zones);
		// setSystemUiVisibility exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 View mainView = findViewById(R.id.zones);
			   // Dim the system bars.
			  mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		
		Button book_view = (Button) findViewById(R.id.book);
		book_view.setOnClickListener(this);
		
		Button bid_view = (Button) findViewById(R.id.bid);
		bid_view.setOnClickListener(this);
		
		Button exit_view = (Button) findViewById(R.id.exit);
		exit_view.setOnClickListener(this);
		
		currentTimeView = (TextView) findViewById(R.id.current_time);
		
		waitView = (TextView) findViewById(R.id.wait_status);
		
		configureLayout();
		TranAirActionParams.firstLoadZones = false;
	}


	@Override
	public void onStop() {
	      // Stops the periodic zone requests while the activity is not visible; onStart posts them
	      // again.
	      refreshHandler.removeCallbacks(invokeRefresh);
		super.onStop();
		
	}		

	@Override
	public void onStart() {
		// The first request runs 100 ms after start; when offline no request is made and the zones
		// dialog is dismissed instead.
		if(getTranAirApp().isOnline()) refreshHandler.postDelayed(invokeRefresh, 100);
		else {
			getTranAirApp().noCommunication();
			removeDialog(DIALOG_ZONES);
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// check status... if one of these values, then drop out of screen.
		switch(Vehicle.getInstance().getStatus()) {
		case ASSIGNED:
		case FLAG:
		case INVALIDINPUT:
		case LOADED:
		case LOADED_TIME_OFF:
		case OFF:
			this.finish();
			break;
		}
	}

	@Override
	public void onDestroy() {
		TranAirActionParams.firstLoadZones = true;
	      refreshHandler.removeCallbacks(invokeRefresh);
		super.onDestroy();
		
	}
	
	// ---------------- private functions ------------------- //
	private void configureLayout() {
		/************** current status header ********************/
		statusView = (TextView) findViewById(R.id.current_status);
		// A missing view or vehicle only logs a warning and leaves the header text unchanged; the
		// footer and push-to-talk setup still run.
		if (statusView == null) {
			Log.w("TranAir", "findViewById(R.id.current_status) returned null in ZonesActivity#configureLayout()");
		} else {
			Vehicle vehicle = Vehicle.getInstance();
			if (vehicle == null) {
				Log.w("TranAir", "Vehicle.getInstance() returned null in ZonesActivity#configureLayout()");
			} else {
				statusView.setText(vehicle.getStatusDescription());
			}
		}
		
		/*************** footer indicators ********************/
		// initialize variables
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);		  
		
		//ptt
		View ptt_view = findViewById(R.id.ptt);
		super.setupPttButton(ptt_view);
	}

	/**
	 * A new adapter is built on each update, so the list shows only rows from the latest zone
	 * string.
	 */
	private void reloadList(){
		loadZones();
		
		ListView zonesListView = (ListView)findViewById(R.id.zonesListView);
		adapter = new ZonesListViewAdapter(this, itemList);
		zonesListView.setAdapter(adapter);
		zonesListView.setOnItemClickListener(this);
		zonesListView.setOnCreateContextMenuListener(this);

	}
	
	/**
	 * For example, "12,1,305^ 14,0,0" gives two rows. Each row is trimmed and split on commas, and
	 * it is kept only if it has exactly three fields, so other rows are dropped. A null zone
	 * string gives a single "No update available" row with no entry in zonesListed.
	 */
	private void loadZones(){
		itemList = new ArrayList<Object>();
		zonesListed = new Vector<String[]>();
		
		String[] columnData;
		String[] rowsData;
		String zoneUpdate = Vehicle.getInstance().getZoneString();
		if( zoneUpdate == null ){
			addObjectToList("No", "update", "available");
		}else{
			rowsData = zoneUpdate.split(ROW_DIV);
			if(rowsData != null && rowsData.length > 0){
				for(String data : rowsData){
					columnData = data.trim().split(COL_DIV);
					String[] zone = new String[3];
					if(columnData != null && columnData.length == 3){
						zone[0] = columnData[0];
						zone[1] = columnData[1];
						zone[2] = columnData[2];
						zonesListed.add(zone);
						
						addObjectToList(zone[0], zone[1], zone[2]);
					}
				}
			}
		}		
	}
	
	private void addObjectToList(String zone, String trip, String vehicle){
		ListItem listItem = new ListItem();
		listItem.setZoneNum(zone);
		listItem.setTripNum(trip);
		listItem.setVehicleNum(vehicle);

		itemList.add(listItem);
	}
	/******************** end private functions *******************/
	
	/************************** interface methods ***************************/
	
	public void onZoneUpdate(Vehicle vehicle) {
		reloadList();
		
		this.removeDialog(DIALOG_ZONES);
	}
	
	public void onClick(View v){
		// Each button press gives a 100 ms vibration. The pressed button is disabled while its
		// branch runs. Bid and book set the shared input screen type before opening InputActivity.
		feedback.vibrate(100L);
		
		switch(v.getId()){
			case R.id.bid:
				v.setEnabled(false);
				TranAirActionParams.inputScreenType = TranAirActionParams.BID_SCREEN;
				Intent intentBid = new Intent(this, InputActivity.class);
				this.finish();
				startActivityForResult(intentBid, REQUEST_BID);
				v.setEnabled(true);
			break;
			
			case R.id.book:
				v.setEnabled(false);
				TranAirActionParams.inputScreenType = TranAirActionParams.BOOK_SCREEN;
				Intent intentBook = new Intent(this, InputActivity.class);
				this.finish();
				startActivityForResult(intentBook, REQUEST_BOOK);
				v.setEnabled(true);
			break;
			case R.id.exit:
				v.setEnabled(false);
				this.finish();
				v.setEnabled(true);
			break;

			
		}

		return;
	}

	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		feedback.vibrate(100L);
		
		// the placeholder row shown when no zone update exists has no zone behind it
		if (pos >= zonesListed.size()) {
			return;
		}
		String[] selectedZone = zonesListed.elementAt(pos);
		final String zoneId = selectedZone[0];
		// A trip number of 0 means the zone has no trip, so only a toast is shown and no
		// confirmation dialog appears.
		final int tripNumber = Integer.parseInt(selectedZone[1]);
		if(tripNumber == 0){
			Toast.makeText(this, "Pick a zone with a trip", Toast.LENGTH_LONG).show();
		}else{
			new AlertDialog.Builder(this)
			.setTitle("Do you want to bid in for zone "+zoneId+"?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				// On confirmation, shows the bid dialog, sends the bid for the chosen zone, tells
				// the driver it was sent and closes this screen.
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(DIALOG_BID);
					Vehicle.getInstance().bid(zoneId);
					Toast.makeText(getApplicationContext(), "Bid for zone " + zoneId + " sent!", Toast.LENGTH_SHORT).show();
					ZonesActivity.this.finish();
				}})
				.setNegativeButton("No", null)
				.show();
		}
	}

	public void onBookingChanged(Vehicle vehicle) {
		// Refreshes the header text when the booking changes.
		statusView.setText(vehicle.getStatusDescription());
	}
	
	/******************** end interface methods *********************/
		
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the zones progress dialog is built here; other ids go to the base class.
		switch(id){
		case DIALOG_ZONES:
			progDialog = new SelfAnimatingProgressDialog("Please wait", "Obtaining zones...", 60, this);	
			return progDialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	/********************* TranAir Specific *******************************/
	@Override
	protected boolean getIntendedMeterEnableState() {
		return true;
	}
	//****************INTERFACE FOR VEHICLE UPDATE ********************//
	@Override
	public synchronized void onVehicleStatus(Vehicle vehicle) {
		Log.d("STUFF", "in " + toString() + ".onVehicleStatus()");
		// The header is refreshed for every status before the switch picks the follow-up.
		statusView.setText(vehicle.getStatusDescription());
	
		// CLEAR and BUSY dismiss their dialogs and rebuild the layout; BUSY returns instead of
		// breaking, which has the same effect because nothing follows the switch. FLAG either
		// opens the flag destination input with request code 11 or flags the trip with 0, then
		// falls through to LOADED, which dismisses the wait dialog and finishes. ASSIGNED and
		// unlisted statuses are logged with an exception to record the stack trace.
		switch (vehicle.getStatus()) {
		case CLEAR:
			removeDialog(DIALOG_AVAILABLE);
			configureLayout();
		break;
		case BUSY:
			removeDialog(DIALOG_BUSY);
			configureLayout();
		return;
				
		case FLAG:
			if (TranAirSettings.isFlagDestEnabled()) {
				TranAirActionParams.inputScreenType = TranAirActionParams.FLAG_SCREEN;
				Intent intentFlag = new Intent(this, InputActivity.class);
				startActivityForResult(intentFlag, 11);
			} else {
				Vehicle.getInstance().flagTrip(0);
			}
			// *FALL THROUGH*
		case LOADED:
			removeDialog(DIALOG_WAIT);
			this.finish();
		break;
			
		case OFF:
			Log.d("STUFF", "Removing logoff dialog");
			removeDialog(DIALOG_LOGOFF);
			Log.d("STUFF", "Finishing");
			this.finish();
			break;
		case ASSIGNED:
		default:
			Log.e("TranAir", "Ignoring VehicleStatus change in ZonesActivity!", new IllegalStateException("Status=" + vehicle.getStatus()));
		}
	}
	//*************** END UPDATE INTERFACE  ********************//

}
