/*
 * Tells a push-to-talk web endpoint that a unit started or stopped talking, and switches Mumble
 * recording to match. The constructor checks its inputs and builds the request URL once.
 * onPreExecute runs on the UI thread before the request and sets recording from the action.
 * doInBackground then sends the request off the UI thread and reports success only for HTTP 200.
 * On failure, onPostExecute turns recording off and tries to show an error dialog.
 */
package com.tallemex.tranair.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.pcgod.mumbleclient.service.MumbleService;
import com.tallemex.tranair.TranAirSettings;

public class PTTMuteDeafenTask extends AsyncTask<Void, Void, Boolean> { 
	private static final String BASE_URL = "http://ptt.fleetvoice.example/endpoint.php?";
	private static final String TAG = "PTTMuteDeafenTask";
	
	public enum ACTION {
		TALKING, DONETALKING 
	};	
	
	private URL theURL;
	private MumbleService theService;
	private ACTION myAction;
	private Context context;
	
	/**
	 * A null unitID or service throws IllegalArgumentException before any field is set; a null
	 * action would throw NullPointerException at action.name().
	 */
	public PTTMuteDeafenTask(Context context, MumbleService service, String unitID, ACTION action) throws MalformedURLException {
		if (unitID == null) {
			throw new IllegalArgumentException("Null unitID passed to " + PTTMuteDeafenTask.this.getClass().getSimpleName());
		}
		if (service == null) {
			throw new IllegalArgumentException("Null MumbleService passed to " + PTTMuteDeafenTask.this.getClass().getSimpleName());
		}
		myAction = action;		
		theService = service;
		// The query is appended to whatever TranAirSettings.getEndpoint returns for BASE_URL, so
		// unit "U7" with TALKING ends in "UnitID=U7&action=talking".
		theURL = new URL(TranAirSettings.getEndpoint(BASE_URL) + "UnitID=" + unitID + "&action=" + action.name().toLowerCase(Locale.ROOT));
		this.context = context;
		
		Log.d(TAG, "Starting a new PTTMuteDeafenTask to: " + theURL.toString());
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) theURL.openConnection();
			connection.connect();
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "Response code: " + String.valueOf(responseCode));
			
			// Only 200 counts as success, so any other code, including other 2xx codes, leads to
			// the failure path.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
			else {
				Log.e(TAG, "Got a non-200 return from the webservice: " + String.valueOf(responseCode));
				return false;
			}
			
		} catch (IOException ioe) {
			Log.e(TAG, "Caught an IOException: ", ioe);
			return false;
		} finally {
			// Runs on the success, non-200 and IOException paths, so the connection is released
			// whatever the outcome.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Because this runs before doInBackground, recording changes at once rather than waiting
		// for the server to reply.
		switch (myAction) {
		case TALKING:
			theService.setRecording(true);
			break;
		case DONETALKING:
			theService.setRecording(false);
			break;
		}
	}
	
	@Override 
	protected void onPostExecute(Boolean result) {
		// Recording is forced off for either action, which undoes a TALKING start when the server
		// could not be reached.
		if (!result) {
			theService.setRecording(false);
			// The dialog needs a live window from context; if the activity is gone the
			// BadTokenException is swallowed and only recording is reset.
			try {
				new AlertDialog.Builder(context)
						.setTitle("Error")
						.setMessage("Unable to reach the PTT server. Please check your internet connection.")
						.setPositiveButton("Ok", null)
						.show();
			} catch (WindowManager.BadTokenException e) {
				// no window available, can't display alert
			}
		} 
	}
}
