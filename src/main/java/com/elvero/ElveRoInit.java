/*
 * Drives ElveRo setup from a static entry point. It registers a local receiver for
 * DIAL_CARD_PROVIDER replies, then sends the first request: device ID when no terminal ID is
 * stored, user authentication when one is. Each success reply stores IDs in TranAirSettings and
 * sends the next request, so the receiver and the provider share state through those settings.
 * Every ending path unregisters the receiver before broadcasting the outcome, and a key error
 * (code -19) on the first attempt clears stored data through reset and restarts once.
 */
package com.elvero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.elvero.lib.v2.ElveRoProvider;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.TranAirApplication;

/**
 * Runs the ElveRo setup as a chain of provider replies on DIAL_CARD_PROVIDER: device ID, then
 * user authentication, then terminal association. The chain ends in a single ACTION_SUCCESS or
 * ACTION_FAILURE local broadcast.
 */
public class ElveRoInit {
	public static final String ACTION_SUCCESS = "com.tallemex.tranair.ELVERO_INIT_SUCCESS";
	public static final String ACTION_FAILURE = "com.tallemex.tranair.ELVERO_INIT_FAILURE";

    /**
     * Keys for the extras on ACTION_FAILURE. The no-hardware-ID failure sets only the message key,
     * so readers must supply defaults for the response and code.
     */
    public static final String EXTRA_ERROR_RESPONSE = "EXTRA_ERROR_RESPONSE";
	public static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
	public static final String EXTRA_ERROR_MESSAGE = "EXTRA_MESSAGE";
		
	/**
	 * The public entry always starts with retry allowed, so at most one key-error restart can
	 * follow.
	 */
	public static void init(Context context) {
		init(context, false);
	}
	
	/**
	 * keyErrorRetry is true only on the restarted attempt, so a second -19 goes to ACTION_FAILURE
	 * instead of looping.
	 */
	private static void init(final Context context, final boolean keyErrorRetry) {
	
		final Context appContext = context.getApplicationContext();
		
		// The provider is built from the stored agent and device IDs, which may still be blank on
		// a first run; the cast needs the application context to be a TranAirApplication.
		final ElveRoProvider dcp = new ElveRoProvider(context.getApplicationContext(), TranAirSettings.getElveRoAgentId(), TranAirSettings.getElveRoDeviceId(), ((TranAirApplication)appContext).getVersionName(), ((TranAirApplication)appContext).getVersionCode());
		
    	// A fresh anonymous receiver is made per init call and captures this call's dcp and
    	// keyErrorRetry, so a retry listens with its own receiver and provider.
    	final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Get associated interested action from the intent
				final String action = intent.getAction();
				if ("DIAL_CARD_PROVIDER".equals(action)) {
					Bundle extras = intent.getExtras();
					
					// Replies without extras are ignored; a missing dial_card_action reads as 0
					// from getInt, which matches no case and is ignored too.
					if (extras != null) {
						final int response = intent.getExtras().getInt("dial_card_action");
                        int code;
                        String msg;
					    
						switch (response) {
						
							case 27: // terminal association succeeded
								Log.d("ELVERO", "SERVER_TERMINAL_ASSOCIATION_SUCCEED");
								
								// Once this terminal ID is stored, the next init skips the device
								// ID step and goes straight to authentication.
								String tid = extras.getString("terminalId");
								TranAirSettings.setElveRoTerminalId(tid);
								
								// Unregistering before the broadcast stops this receiver from
								// acting on any later provider replies.
								LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
								
								// Notify others that we completed the procedure
								final Intent iSuccess = new Intent(ACTION_SUCCESS);
								LocalBroadcastManager.getInstance(context).sendBroadcast(iSuccess);
								break;
								
				            case 25: // terminal association started
				            	Log.d("ELVERO", "SERVER_TERMINAL_ASSOCIATION_STARTED");
				            	break;
				            	
							// failure responses
							case 20:
							case 26:
							case 29:
                                // Bundle.getInt gives 0 when the reply carries no code, so only an
                                // explicit -19 triggers the retry.
                                code = intent.getExtras().getInt("code");
                                msg = intent.getExtras().getString("message");
                                Log.d("ELVERO", "response: " + response);
								Log.d("ELVERO", "code: " + code);
								Log.d("ELVERO", "message: " + msg);

								// Unregister
								LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
								
								// Notify others that we had a failure
								if (code == -19 && !keyErrorRetry) {
								    // key error, must clear auth and retry with fresh auth

                                    Log.d("ELVERO", "key error, clearing and retrying");

								    // reset blanks the terminal ID, so the restarted init takes
								    // the device ID path; this receiver is already unregistered,
								    // so only the new one handles its replies.
								    reset(context);
									init(context, true);
								}
								else {
                                    final Intent iFailure = new Intent(ACTION_FAILURE);
                                    iFailure.putExtra(EXTRA_ERROR_RESPONSE, response);
                                    iFailure.putExtra(EXTRA_ERROR_CODE, code);
                                    iFailure.putExtra(EXTRA_ERROR_MESSAGE, msg);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(iFailure);
								}
								
								break;

							case 28: // user authentication started
								Log.d("ELVERO", "SERVER_USER_AUTHENTICATION_STARTED");
								break;
								
							case 30: // user authentication succeeded
								Log.d("ELVERO", "SERVER_USER_AUTHENTICATION_SUCCEED");

							    // A blank terminal ID means this authentication followed a device
							    // ID reply and association must come next; a stored one means the
							    // terminal is already associated and setup is complete.
							    if (TranAirSettings.getElveRoTerminalId().isEmpty()) {
    								final String merchantId = extras.getString("merchantId");
    								Log.d("ELVERO", "merchant ID: " + merchantId);
    								TranAirSettings.setElveRoMerchantId(merchantId);
    								
    								// state 2 - request terminal association
    								Log.d("ELVERO", "requesting terminal association"); 
    								// Passes the merchant ID stored just above together with the
    								// still-blank terminal ID.
    								dcp.requestTerminalAssociationToMerchant(TranAirSettings.getElveRoMerchantId(), TranAirSettings.getElveRoTerminalId(), true);
							    }
							    else {
                                    // Unregister
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

							        // Notify others that we completed the procedure
                                    final Intent iAuthSuccess = new Intent(ACTION_SUCCESS);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(iAuthSuccess);
							    }
								break;

							case 19: // device ID request started
								Log.d("ELVERO", "SERVER_DEVICE_ID_STARTED");
								break;
								
							case 21: // device ID request succeeded
								Log.d("ELVERO", "SERVER_DEVICE_ID_SUCCEED");
								// These IDs are saved for the next provider construction; the
								// current dcp keeps the values it was built with.
								TranAirSettings.setElveRoDeviceId(extras.getString("deviceId"));
								TranAirSettings.setElveRoAgentId(extras.getString("agentId"));

								// state 1 - request user authentication
                                Log.d("ELVERO", "requesting user authentication"); 
								// On this path the stored terminal ID is still blank when
								// authentication is requested.
								dcp.requestUserAuthentication(TranAirSettings.getElveRoTerminalId(), TranAirSettings.getPaymentUser(), null, TranAirSettings.getPaymentPassword());
								
								break;
						}
					}					
				}
			}
    	};
    	
    	// The receiver is registered before any request is sent, so replies to the first request
    	// reach it.
    	LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("DIAL_CARD_PROVIDER"));
		String tid = TranAirSettings.getElveRoTerminalId();
	    if (tid.isEmpty()) {
			// state 0 - request device ID
			Log.d("ELVERO", "requesting device id"); 
			
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			final String hardwareId = tm.getDeviceId();
			// Without a hardware ID the provider is never called, and the failure carries only the
			// message extra.
			if (hardwareId == null || hardwareId.isEmpty()) {
			    // no hardware Id so fail gracefully
		        // Notify others that we had a failure

                final Intent iFailure = new Intent(ACTION_FAILURE);
                iFailure.putExtra(EXTRA_ERROR_MESSAGE, "This device has no hardware ID.");

                // Unregister
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

                LocalBroadcastManager.getInstance(context).sendBroadcast(iFailure);
			    
			} else {
			    dcp.requestDeviceId(TranAirSettings.getElveRoIntegrationKey(), hardwareId);
			} 	
	    }
	    else {
	        Log.d("ELVERO", "tid exists: " + tid);
	        // already associated; request user authentication
	        Log.d("ELVERO", "requesting user auth"); 
            dcp.requestUserAuthentication(tid, TranAirSettings.getPaymentUser(), null, TranAirSettings.getPaymentPassword());
	    }
	}
	
	/**
	 * Also used by the key-error retry; blanking the terminal ID sends the next init down the
	 * device ID path.
	 */
	public static void reset(final Context context) {
		ElveRoProvider.clearCardDialData(context);
		TranAirSettings.setElveRoTerminalId(""); // reset terminal ID to force re-association
	}
}
