package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.elvero.ElveRoInit;
import com.tallemex.tranair.GpsException;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;

import org.pcgod.mumbleclient.service.MumbleService;

public class MainActivity2 extends ClockActivity 
{
  private TextView version;
  private String fleetId;
  /**
   * Read once, when the activity is constructed. onResume() compares the current setting against
   * this value to detect a UnitID change, so it must never be refreshed.
   */
  private final String cachedUnitId = TranAirSettings.getUnitId();
  
  private static final int REQUEST_SETTINGS = -1001;

  @Override  
  public void onCreate(Bundle icicle) 
  {
	// Window features must be requested before any content is set; configureLayout() sets the
	// content view, so this call stays ahead of it.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(icicle);
    
    // Set fullscreen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    configureLayout(); 
    
    /*
     * Initialize PTT service.
     */
    if (TranAirSettings.isPttEnabled()) {
    	String id = TranAirSettings.getUnitId();
        String addr = TranAirSettings.getPttAddress();
        String pwd = TranAirSettings.getPttPassword();
        
        String server;
        int port;
        // "host" connects on the default port 64738 and "host:1234" on 1234. Any other colon
        // count, as in "a:b:c", passes an empty host and port -1. A non-numeric port such as
        // "host:abc" is treated the same way.
        String[] server_and_port = addr.split(":");
        if (server_and_port.length == 1) {
       	  server = server_and_port[0];
          port = 64738;
        }
        else if (server_and_port.length == 2) {
       	  server = server_and_port[0];
          try {
            port = Integer.parseInt(server_and_port[1]);
          } catch (NumberFormatException e) {
            server = "";
            port = -1;
          }
        }
        else {
       	  server = "";
          port = -1;
        }
        Log.d("PTT", "Starting PTT in MainActivity2 on: " + addr);
        
        Intent intent = new Intent(MainActivity2.this, MumbleService.class);
        intent.setAction("mumbleclient.action.CONNECT");
        intent.putExtra("mumbleclient.extra.HOST", server);
        intent.putExtra("mumbleclient.extra.PORT", port);
        intent.putExtra("mumbleclient.extra.USERNAME", id);
        intent.putExtra("mumbleclient.extra.PASSWORD", pwd);
        startService(intent);
    }	
    
    // If flight mode is enbabled.
    if(airplaneMode) {
    	flightMode();
    }    
    else if(!TranAirSettings.isAgreementAccepted()) {
    	agreement();
    }
    else {
    	finishLoad();
    }
    
    /*
     * Read the fleet code; it is reported with crash data.
     */
	fleetId = TranAirSettings.getFleetCode();
	if (fleetId.isEmpty()) Log.e("TranAir", "checkUpdate: unitId is invalid");

    /*
     * Start the network.  This needs to occur after we've checked if airplane mode
     * was enabled.
     */
    boolean startedPreviously = getIntent().hasExtra("start");
    // The "start" extra marks a normal launch. Without it, the application and network are brought
    // up here.
    if(!startedPreviously) {
    	Log.d("TranAir", "Abnormal start. Post crash?");
    	TranAirApplication app = ((TranAirApplication)this.getApplication());
    	try {
    		app.initialize();
    	}  catch (GpsException e) {
    		new AlertDialog.Builder(this)
    			.setTitle("Error")
    			.setMessage("No GPS provider available.  TranAir will exit.")
    			.setCancelable(false)
    			.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
                        MainActivity2.this.finish();
                    }
    			})
    			.show();
    		// Stops onCreate here, so the wifi and ElveRo steps never run. The activity finishes
    		// only when the user taps OK.
    		return;
    	}
    	try {
    		app.startNetwork();
    	} catch (java.net.MalformedURLException e) {
    		Log.e("TranAir", "error starting network", e);
			new AlertDialog.Builder(this)
				.setTitle("Network Error")
				.setMessage(e.getMessage())
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitApp();
					}
				})
				.show();
    	}
    } else {
    	Log.d("TranAir", "Normal start.");
    	// the user is starting this activity from somewhere else, so it's 
    	// okay to remove the marker that determines whether this is a cold
    	// start, or a startup following a crash
    	getIntent().removeExtra("start");
    }
    
    /*
     * Disable wifi radio if wifi is not enabled in the settings.
     */
    if (!TranAirSettings.isWifiEnabled()) {
        Log.d("TranAir", "wifi not enabled - disabling wifi adapter");
        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    // Changing the radio state can throw at runtime. The error is reported to BugSense and
	    // startup continues.
	    try {
	    	wifi.setWifiEnabled(false);
	    }
	    catch (RuntimeException e) {
	    	BugSenseHandler.sendException(e);
	    }
    }
    
    /*
     * Initialize ElveRo if it is the payment processor and credit card
     * processing is enabled.
     */
    if ("elvero".equalsIgnoreCase(TranAirSettings.getPaymentProcessor()) && TranAirActionParams.creditCardProcessing) {
      initElveRo();
    }
  }
  
  /**
   * Runs after the agreement or flight-mode dialog is dismissed, or directly when the agreement
   * was already accepted.
   */
  private void finishLoad() {
	mPackageManager = getPackageManager();
	  
	// If the config info says we are restricted we should fire up an
	// instance of the task protector service.
	final ConfigHelper.Config config = readConfig();
	// A null config, meaning none was cached or readable, is treated as unrestricted, so no
	// TaskProtector2 is started.
	if (config != null && config.isRestricted()) {
		Intent intent = new Intent(this, TaskProtector2.class);
		startService(intent);
	}
	
	Intent intentConfig = new Intent(this, ConfigurationActivity.class);
	// These static parameters are set before startActivity so that ConfigurationActivity sees them
	// when it starts.
	TranAirActionParams.configurationScreenType = TranAirActionParams.ENABLED_SETTINGS;
	TranAirActionParams.enableRestriction = true;	
    startActivity(intentConfig);  
  }
  
  @Override
  protected void onResume() {
    super.onResume();    
    
    // Set fullscreen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    // Shows the current UnitID. The change check below still compares against the value cached at
    // construction.
    version.setText(TranAirSettings.getUnitId() + " " + this.getTranAirApp().getVersionName());
  
  	// Check if the UnitID has been changed.
    if (!TranAirSettings.getUnitId().equals(cachedUnitId)) {
      new AlertDialog.Builder(this)
          .setTitle("UnitID changed")
          .setMessage("TranAir must be restarted for the\nnew settings to take effect.")
          .setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              exitApp();
            }
          })
          .show();
    }
  	
  	/*
  	 * Add the fleet code to BugSense so we always know which fleet the
  	 * crash took place under.
  	 */
  	if (fleetId != null) {
  		BugSenseHandler.addCrashExtraData("Fleet Code", fleetId);
  	}
  	
  	/*
  	 * Add the UnitId to BugSense so we always know which unit the
  	 * crash took place under.
  	 */
  	if (cachedUnitId != null) {
  		BugSenseHandler.addCrashExtraData("Unit ID", cachedUnitId);
  	}
  }

  
  @SuppressLint("NewApi")
  private void configureLayout() {
    setContentView(R.layout.main);
    
    // Dim the system bars.
    if (Build.VERSION.SDK_INT >= 11) {
    	View myView = findViewById (R.id.main);
    	myView.setSystemUiVisibility (View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    
    // Current time display.
    currentTimeView = (TextView) findViewById(R.id.current_time); 
    
    // Settings button.
    View settings_view = findViewById(R.id.settings);
    settings_view.setOnClickListener(this);
    
    // Logon button.
    View logon_view = findViewById(R.id.logon);
    logon_view.setOnClickListener(this);
    
    // Quit button.
    View quit_view = findViewById(R.id.quit);
    quit_view.setOnClickListener(this);
    
    // Unit ID.
    version = (TextView) findViewById(R.id.version_id);
    version.setText(cachedUnitId + " " + this.getTranAirApp().getVersionName());
    
	Log.UNIT_ID = cachedUnitId;

	// Status indicators.
	batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
	gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
	connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
	airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
	btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
	cellStatus = (LinearLayout) findViewById(R.id.cell_status);	
	
	// PTT Button.
	final String unitId = TranAirSettings.getUnitId();
	View ptt_view = findViewById(R.id.ptt);
	if (!TranAirSettings.isPttEnabled()) {
		ptt_view.setEnabled(false);
		((Button)ptt_view).setTextColor(this.getResources().getColor(R.color.gray));
	}
	else {
    	// Unmute PTT button when pressed.
    	ptt_view.setOnTouchListener(new View.OnTouchListener() {
    		@SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	// The service is fetched lazily on the first press. If it is still
                	// unavailable, the press is ignored and nothing is unmuted.
                	if (mService == null) {
                		if (myConnection == null) {
                			setupConnection();
                		}
            			mService = myConnection.getService();
            			if (mService == null) break;
            		}
                    if (!mService.isConnected()) {
                   	  Toast.makeText(MainActivity2.this, "TRANsmitter service not yet connected, please wait...", Toast.LENGTH_LONG).show();
                   	  break;
                    }
                	try {
        				PTTMuteDeafenTask unmuteTask = new PTTMuteDeafenTask(MainActivity2.this, mService, unitId, PTTMuteDeafenTask.ACTION.TALKING);
            			unmuteTask.execute();
            		}
            		catch (java.net.MalformedURLException e) {
            			Log.e("TranAir", "MalformedURLException when trying to unmute in " + NotificationBarActivity.class.getSimpleName() + "; UnitID: " + unitId, e);
            			// If the task cannot be created, recording is switched off so the unit
            			// does not stay live.
            			mService.setRecording(false);
            		}
                    break;
                case MotionEvent.ACTION_UP: 
                	// Mute PTT button when released.
       				try {
     	    			PTTMuteDeafenTask muteTask = new PTTMuteDeafenTask(MainActivity2.this, mService, unitId, PTTMuteDeafenTask.ACTION.DONETALKING);
           				muteTask.execute();
           			}
           			catch (java.net.MalformedURLException e) {
           				Log.e("TranAir", "MalformedURLException when trying to mute in " + NotificationBarActivity.class.getSimpleName() + "; UnitID: " + unitId, e);
            			mService.setRecording(false);
           			}
                	break;
                }
                // Returning false leaves the touch unconsumed, so the button's normal press
                // handling still runs.
                return false;
            }
        }); 
	}
  } 
  
  private ConfigHelper.Config readConfig() {
	  // The helper is created lazily and reused on later calls.
	  if (mHelper == null) mHelper = new ConfigHelper(this);
		
	  /*
	   * Attempt to retrieve the cached configuration.  This could be null if
	   * the user has never successfully synced.  We also need to do this in an
	   * exception handler since the methods used to retrieve the config can
	   * return a number a different exceptions if the file isn't valid.
	   */
	  ConfigHelper.Config config = mHelper.getConfig();
		
	  // Attempt to read the config from the file if we don't have one.
	  if (config == null) {
		  // Any failure while reading the file is logged and reported. The method then returns
		  // null instead of throwing.
		  try {
              config = mHelper.read();
          }
          catch (Exception e) {
        	  Log.w("MainActivity", "error reading config file", e);
        	  BugSenseHandler.sendException(e);
          }
	  }
	  
	  return config;
  }
  
  
  /**
   * Clears the agreement so the disclaimer is shown again on the next start, and stops the
   * keep-alive loop before finishing.
   */
  private void exitApp() {
      Log.d("EXIT", "MainActivity2#exitApp()");
      keepAliveRunning = false;
      TranAirSettings.setAgreementAccepted(false);
      this.getTranAirApp().unregisterLocationListener();
      MainActivity2.this.finish();
  }  
 
 private void agreement() 
 {
	 new AlertDialog.Builder(this)
		.setMessage("Please do not operate this application while the vehicle is in motion.\n\nObey applicable laws. Keep your eyes on the road!")
		.setCancelable(false)
		.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				TranAirSettings.setAgreementAccepted(true);
				// The agreement is saved before finishLoad(), so a restart after this point does
				// not ask again.
				dialog.cancel();
				finishLoad();
			}
		})
		.setNegativeButton("Don't Accept", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				exitApp();
			}
		})	
		.show();
	 
 }

 private void flightMode() 
 {
	 new AlertDialog.Builder(this)
		.setMessage("You have enabled flightmode.\n\nTo continue either turn off flight mode or enable local mode.")
		.setCancelable(false)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				finishLoad();
			}
		})
		.show();
	 
 }

private void exitCalled()
{ 
	 new AlertDialog.Builder(this)
       .setMessage("Are you sure you want to quit the application?")
       .setPositiveButton("Exit", dialogClickListener)
       .setNegativeButton("Cancel", dialogClickListener)
       .show();
}
  
 private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
 	
     @Override
     public void onClick(DialogInterface dialog, int which) 
     {
         switch (which){
         case DialogInterface.BUTTON_POSITIVE:
             // Yes button clicked
         	Log.d("TranAir", "EXIT BUTTON PRESSED!");
             exitApp();
             break;

         case DialogInterface.BUTTON_NEGATIVE:
             // No button clicked
             break;
         }
     }
 };
 
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) 
 {
     //Callback for the Android keypress on the device.
     
     boolean result = true;

    // The back key is always consumed and only opens the quit confirmation; the activity is never
    // closed directly.
    if(keyCode==KeyEvent.KEYCODE_BACK) 
     {
     	//Android back button pressed.
       exitCalled();
       
     }  
     else
     {
    	 result = super.onKeyDown(keyCode, event);
     }
     return result;
 }
 
 @Override
 public void onClick(View v) 
 {
	 // Every handled click gives a 100 ms vibration.
	 feedback.vibrate(100); 
   switch (v.getId()) 
   {

     case R.id.quit:
        exitCalled();
     	break;
     case R.id.settings:
       	// startActivityForResult returns at once, so the button is enabled again right after the
       	// launch, not when the settings screen closes.
       	v.setEnabled(false);
	   // Bring up stored preference screen for editing.
       Intent intentStartOptions = new Intent(this, SettingsActivity.class);
       // REQUEST_SETTINGS is negative, and Android does not return a result for a negative request
       // code.
       startActivityForResult(intentStartOptions, REQUEST_SETTINGS);
       v.setEnabled(true);
       break;
     case R.id.logon:
       v.setEnabled(false);

       if(getTranAirApp().isNetworkConnected()) 
       {
    	   // A connected network with no Vehicle instance gets the same "no network" message as no
    	   // connection at all.
    	   if(Vehicle.getInstance() == null) {
    		   new AlertDialog.Builder(this)
        	        .setTitle("Network Error")
        	        .setMessage("No network is available, please check signal!")
        	        .setNegativeButton("Back", null).show(); 
    		   v.setEnabled(true);
    	   }
    	   else {
    		   // Offload the vehicle startup to another thread.
    		   new Thread(new Runnable() {
    			   public void run() {
    	    	      Vehicle.getInstance().start();
    			   }
    		   }).start();
   	    	   // Authenticating dialog.
   	    	   showDialog(DIALOG_START);
   	    	   v.setEnabled(true);
    	   }
       }
       else
       {
       	 new AlertDialog.Builder(this)
       	     .setTitle("Network Error")
       	     .setMessage("No network is available, please check signal!")
       	     .setNegativeButton("Back", null).show();
       	 v.setEnabled(true);
       }

     	break;
   }
 }

@Override
protected Dialog onCreateDialog(int id)
 {
	// Any earlier self-animating dialog is cancelled first, so at most one is held in progDialog.
	// Activity caches the dialog per id, so this runs only the first time each id is shown.
	if (progDialog != null) progDialog.cancel();

	switch(id)
   {
   	case DIALOG_START:
   	{  // authenticating: give 120 ticks to authenticate
   		// 120 ticks are allowed for authentication.
   		progDialog = new SelfAnimatingProgressDialog("Please wait", "Syncing with server", 120, this);
   		return progDialog;
   	}
	case DIALOG_DOWNLOAD_PROGRESS:
		{  // downloading a file
			ProgressDialog dialog;
			dialog = new ProgressDialog(this);
			dialog.setMessage("Downloading file..");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(true);
			dialog.show();
			return dialog;
		}

   	case DIALOG_INITIALIZING:
   	{  // configuring: give 100 ticks to configure
   		// 100 ticks are allowed for configuration.
   		progDialog = new SelfAnimatingProgressDialog("Please wait", "Downloading config info...", 100, this, false);
   		return progDialog;
   	}
   }
	return super.onCreateDialog(id);
 }
 
 private void initElveRo() {
   // The initialization pretty much has to succeed for ElveRo processing to work.
   // Hang a progress dialog on the screen until getting a response back that it succeeds or fails,
   // and if it fails, show a dialog telling the merchant that it failed and there won't be credit card
   // processing.  We'll allow the user to continue if it fails, but display the error message.
   final ProgressDialog progressDialog = new ProgressDialog(this);
   progressDialog.setMessage("Initializing ElveRo...");
   progressDialog.setIndeterminate(true);
   progressDialog.setCancelable(false);
   progressDialog.show();
   // One receiver handles both outcomes. unregisterReceiver removes it from both filters, so only
   // the first result is handled.
   final BroadcastReceiver receiver = new BroadcastReceiver() {
     public void onReceive(Context context, Intent intent) {
       if (ElveRoInit.ACTION_SUCCESS.equals(intent.getAction())) {
         // Success - dismiss the progress dialog and unregister the receiver
         progressDialog.dismiss();
         LocalBroadcastManager.getInstance(MainActivity2.this).unregisterReceiver(this);
       } else if (ElveRoInit.ACTION_FAILURE.equals(intent.getAction())) {
         // Failure - dismiss the progress dialog, unregister the receiver, get the error response,
         // and post an error message showing what happened
         progressDialog.dismiss();
         LocalBroadcastManager.getInstance(MainActivity2.this).unregisterReceiver(this);
         // getInt returns 0 when the extra is absent, which gives the title "Error 0".
         final int errorResponse = intent.getExtras().getInt("EXTRA_ERROR_RESPONSE");
         @SuppressWarnings("unused")
         final int errorCode = intent.getExtras().getInt("EXTRA_ERROR_CODE");
         final String message = intent.getExtras().getString("EXTRA_MESSAGE");

         String errMessage = "ElveRo configuration failed.  You will not be able to process credit cards.";
         // With no message extra, only the base text is shown.
         if (message != null) errMessage += "\n(Message: " + message + ")";
         new AlertDialog.Builder(MainActivity2.this)
           .setTitle("Error " + errorResponse)
           .setMessage(errMessage)
           .setCancelable(false)
           .setNeutralButton(android.R.string.ok, null)
           .show();
       }
     }
   };
   // The receiver is registered before ElveRoInit.init so that a result broadcast during init is
   // not missed.
   LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ElveRoInit.ACTION_SUCCESS));
   LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ElveRoInit.ACTION_FAILURE));
   ElveRoInit.init(this);
 }

}
