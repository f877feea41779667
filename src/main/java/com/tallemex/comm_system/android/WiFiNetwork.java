package com.tallemex.comm_system.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tallemex.comm_system.Network;
import com.tallemex.state_machine.Message;
import com.tallemex.state_machine.State;
import com.tallemex.state_machine.StateMachineModel;
import com.tallemex.state_machine.Visitable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <p>WiFiNetwork encapsulates the required functionality of polling the WiFi
 * connection state, exposing its state through a state machine design. The signal strength 
 * of the connected AP is also retrieved.
 */
public class WiFiNetwork extends Network{

	/* *************** */
	/*     FIELDS      */
	/* *************** */	
	
	
	/* set while stopSignalStrengthTask() is cancelling the previous task */
	private volatile boolean stopBlock = false;
	
	/* class for handling wireless status change events */ 
	private ConnectionChangeReceiver wifiWatcher;
	
	/* minutes between signal strength polling */
	private static final long SIGNAL_STRENGTH_POLL_INTERVAL = 3;
	
	/* handle to retrieve current task status */
	private ScheduledFuture<?> signalStrengthTaskHandle;
	
	/* task to retrieve current signal strength from connected AP */
	private Runnable signalStrengthTask = new Runnable(){
		// Runs on the single executor thread every SIGNAL_STRENGTH_POLL_INTERVAL minutes. It only
		// requests a scan; the SCAN_RESULTS_AVAILABLE_ACTION broadcast then reaches
		// checkWiFiStatus(), which reads the level.
		public void run() {
			Thread.currentThread().setName("signalStrengthTask");				

			/* results are processed when the scan results broadcast is received */
			myWifiManager.startScan();			
		}
	};
	
	/* thread pool granted to periodic task requesting signal strength of AP connect to */
	private ScheduledExecutorService signalStrengthTaskExecutor;
	
	/* used to interact with services, resources and classes inheriting from Context */
	private Context myContext;
	
	/* handle to Wi-Fi manager, used to access Wi-Fi serivces */
	private WifiManager myWifiManager;
	
	/* *************** */
	/* CLASS METHODS   */
	/* *************** */	
	
	/**
	 * 
	 * @param applicationContext - context to allow access to services, resources and classes inheriting from Context 
	 */
	public WiFiNetwork(final Context applicationContext){
		myContext		 	= applicationContext;	
		// One thread, so scan requests never run concurrently.
		signalStrengthTaskExecutor = Executors.newScheduledThreadPool(1);
		
		/* declare states */
		HashMap<Message, State> uninitializedTransitions = new HashMap<Message, State>();
		HashMap<Message, State> disabledTransitions = new HashMap<Message, State>();
		HashMap<Message, State> disconnectedTransitions = new HashMap<Message, State>();
		HashMap<Message, State> connectingTransitions = new HashMap<Message, State>();
		HashMap<Message, State> connectedTransitions = new HashMap<Message, State>();
		
		// onTransition() dispatches on these name strings, so renaming a state here needs the same
		// change there.
		State uninitializedState = new State("NETWORK STOPPED", uninitializedTransitions);
		State disabledState = new State("NETWORK DISABLED", disabledTransitions);
		State disconnectedState = new State("NETWORK DISCONNECTED", disconnectedTransitions);
		State connectingState = new State("NETWORK CONNECTING", connectingTransitions);
		State connectedState = new State("NETWORK CONNECTED", connectedTransitions);
		
		/* populate transition maps NB: curr_state:(future_state.action) */
		uninitializedTransitions.put(START , disconnectedState);
		
		// Each state maps STOP and every status message except its own. START is accepted only in
		// NETWORK STOPPED and always leads to NETWORK DISCONNECTED.
		disabledTransitions.put(STOP , uninitializedState);
		disabledTransitions.put(DISCONNECTED_MSG , disconnectedState);
		disabledTransitions.put(CONNECTING_MSG , connectingState);
		disabledTransitions.put(CONNECTED_MSG , connectedState);
		
		disconnectedTransitions.put(STOP , uninitializedState);
		disconnectedTransitions.put(DISABLED_MSG , disabledState);
		disconnectedTransitions.put(CONNECTING_MSG , connectingState);
		disconnectedTransitions.put(CONNECTED_MSG , connectedState);
		
		connectingTransitions.put(STOP , uninitializedState);
		connectingTransitions.put(DISABLED_MSG , disabledState);
		connectingTransitions.put(DISCONNECTED_MSG , disconnectedState);
		connectingTransitions.put(CONNECTED_MSG , connectedState);
		
		connectedTransitions.put(STOP , uninitializedState);
		connectedTransitions.put(DISABLED_MSG , disabledState);
		connectedTransitions.put(DISCONNECTED_MSG , disconnectedState);
		connectedTransitions.put(CONNECTING_MSG , connectingState);

		
		ArrayList<State> stateList = new ArrayList<State>(5);
		stateList.add(uninitializedState);
		stateList.add(disabledState);
		stateList.add(disconnectedState);
		stateList.add(connectingState);
		stateList.add(connectedState);
		
		
		// The machine begins in NETWORK STOPPED; nothing is monitored until START arrives.
		stateMachine = new StateMachineModel(uninitializedState, stateList);		
		stateMachine.addStateObserver(this);
	}
	
	

	@Override
	public void onTransition(Object srcState, Message originatingEvent,
			Object dstState) {
		// States are matched by name, which relies on srcState and dstState comparing equal to the
		// names given in the constructor.
		if (srcState.equals("NETWORK STOPPED")){
			// START always lands here whatever the real Wi-Fi state is; the background
			// checkWiFiStatus() then enqueues the message for the actual state.
			if (dstState.equals("NETWORK DISCONNECTED")){						
				/* must first register receiver before starting network watcher */
				registerWifiWatcher();			
				
				/* start periodic tasks to request access point signal strength from Wi-Fi connection */
				startSignalStrengthTask();
				
				/* initial status check runs off the calling thread */
				new Thread(new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setName("checkWiFiStatus()");
						checkWiFiStatus();
					}
				}).start();
				
				/* not connected */
				connected = false;
			} else{
				throw new IllegalStateException("Illegal transition occurred!\n["+srcState.toString()+"]->["+dstState.toString()+"]");
			}
		} else if (srcState.equals("NETWORK DISCONNECTED")){
			if (dstState.equals("NETWORK DISABLED")){	
				// Entering NETWORK DISABLED pauses scanning; every transition out of it except
				// STOP restarts the task.
				stopSignalStrengthTask();		
				connected = false;
			} else if (dstState.equals("NETWORK CONNECTING")){
				connected = false;
			} else if (dstState.equals("NETWORK CONNECTED")){					
				// connected is true only in NETWORK CONNECTED; every other transition clears it.
				connected = true;
			} else if (dstState.equals("NETWORK STOPPED")){
				stopSignalStrengthTask();
				// Every path into NETWORK STOPPED stops the task and unregisters the receiver; a
				// later START registers it again.
				myContext.unregisterReceiver(wifiWatcher);								
				connected = false;
			} else{
				throw new IllegalStateException("Illegal transition occurred!\n["+srcState.toString()+"]->["+dstState.toString()+"]");
			}
		} else if (srcState.equals("NETWORK DISABLED")){
			if (dstState.equals("NETWORK STOPPED")){
				// The task was already cancelled on entering NETWORK DISABLED; cancelling the same
				// future again has no further effect.
				stopSignalStrengthTask();			
				myContext.unregisterReceiver(wifiWatcher);
				connected = false;
			} else if (dstState.equals("NETWORK DISCONNECTED")){					
				startSignalStrengthTask();				
				connected = false;
			} else if (dstState.equals("NETWORK CONNECTING")){					
				startSignalStrengthTask();				
				connected = false;
			} else if (dstState.equals("NETWORK CONNECTED")){
				startSignalStrengthTask();				
				connected = true;
			} else{
				throw new IllegalStateException("Illegal transition occurred!\n["+srcState.toString()+"]->["+dstState.toString()+"]");
			}
		} else if (srcState.equals("NETWORK CONNECTING")){
			if (dstState.equals("NETWORK STOPPED")){
				stopSignalStrengthTask();
				myContext.unregisterReceiver(wifiWatcher);				
				connected = false;
			} else if (dstState.equals("NETWORK DISCONNECTED")){				
				connected = false;
			} else if (dstState.equals("NETWORK DISABLED")){	
				stopSignalStrengthTask();				
				connected = false;
			} else if (dstState.equals("NETWORK CONNECTED")){				
				connected = true;
			} else{
				throw new IllegalStateException("Illegal transition occurred!\n["+srcState.toString()+"]->["+dstState.toString()+"]");
			}
		} else if (srcState.equals("NETWORK CONNECTED")){
			if (dstState.equals("NETWORK STOPPED")){
				stopSignalStrengthTask();
				myContext.unregisterReceiver(wifiWatcher);				
				connected = false;
			} else if (dstState.equals("NETWORK DISCONNECTED")){				
				connected = false;
			} else if (dstState.equals("NETWORK CONNECTING")){				
				connected = false;
			} else if (dstState.equals("NETWORK DISABLED")){
				stopSignalStrengthTask();				
				connected = false;
			} else{
				throw new IllegalStateException("Illegal transition occurred!\n["+srcState.toString()+"]->["+dstState.toString()+"]");
			}
		} else{
			throw new IllegalStateException("Received onTransition from an unknown state!\n"+srcState.toString());
		}
	}

	@Override
	public void onNoTransition(Object sourceState, Message eventReceived) {
		/* purposely empty */
		
	}

	@Override
	public void defaultVisit(Visitable visitable) {
		/* purposely empty */
		
	}
	
	/** Cancels further runs of the currently scheduled {@link #signalStrengthTask}  
	 * 
	 */
	protected void stopSignalStrengthTask() {	
		// If no task was ever scheduled there is nothing to cancel, and signalStrength is left as
		// it is.
		if (signalStrengthTaskHandle != null){
			// startSignalStrengthTask() spins while this is true.
			stopBlock = true;
			// run() rather than start() executes the body on the calling thread, so the cancel has
			// been requested and signalStrength reset by the time this method returns.
			new Thread(
				    new Runnable() {
				    @Override
					public void run() {
				    	Thread.currentThread().setName("signalStrengthTask-stop_helper");			
				    	/* does not interrupt a run already in progress */
				    	signalStrengthTaskHandle.cancel(false);
				    	stopBlock = false;
				    	// -1 lies outside the 0 to 5 range of processSignalStrength() and marks
				    	// "no reading".
				    	signalStrength = -1;
				    }
				    }
			).run();
		}
	}
	
	private void registerWifiWatcher(){
		// myWifiManager is first set here, so checkWiFiStatus() and the scan task need this to
		// have run; onTransition() calls it before starting either.
		myWifiManager = (WifiManager)myContext.getSystemService(Context.WIFI_SERVICE);

		// The same receiver instance is reused across restarts.
		if (wifiWatcher == null)
			wifiWatcher = new ConnectionChangeReceiver();
		
		/* set of intents to be handled by wifiWatcher */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// Including scan results makes each completed scan trigger checkWiFiStatus() and refresh
		// the level.
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		
		/* registration must happen BEFORE calling the network watcher! */
		myContext.registerReceiver(wifiWatcher, intentFilter);	
	}

	/** Starts a new {@link #signalStrengthTask} in the {@link #signalStrengthTaskExecutor}
	 * 
	 */
	private void startSignalStrengthTask() {
		/* cancels any still running task before scheduling a new one */
		if (signalStrengthTask != null){	
			// As with the stop helper, run() executes this on the calling thread, so scheduling is
			// complete on return.
			new Thread(
		    new Runnable() {
		    public void run() {
		    	Thread.currentThread().setName("signalStrengthTask-start_helper");
		    	while (stopBlock) {
		    		/* busy wait until stopSignalStrengthTask() is done canceling previous task*/
		    	}
		    	if (signalStrengthTaskHandle != null){
		    		// A cancelled handle reports isDone() true and is not cancelled twice; a
		    		// still-scheduled one is cancelled so only one periodic task remains.
		    		if (!signalStrengthTaskHandle.isDone()){
		    			stopSignalStrengthTask();
		    			while (stopBlock) {
		    				/* busy wait until stopSignalStrengthTask() is done canceling previous task*/
		    			}
		    		}
		    	}
		    	// The first scan comes one interval after starting, not at once: with 3 minutes,
		    	// scans are requested at 3, 6, 9 minutes and so on.
		    	signalStrengthTaskHandle = signalStrengthTaskExecutor.scheduleAtFixedRate(signalStrengthTask, SIGNAL_STRENGTH_POLL_INTERVAL, SIGNAL_STRENGTH_POLL_INTERVAL, TimeUnit.MINUTES);
		    }
		    }
		    ).run();
		}
	}	
	
	/** Queries the network system service to obtain information about current Wi-Fi connection status 
	 * which will then allow the state machine variable to be modified accordingly
	 * 
	 */
	private void checkWiFiStatus() {
		ConnectivityManager connManager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Every call enqueues exactly one status message, so repeated broadcasts resend the
		// current state. No state has a transition for its own message.
		if (myWifiManager.isWifiEnabled()){
			/* WiFi is enabled */
			if (info.isConnectedOrConnecting()){
				/* WiFi is connected or connecting */
				if (info.isConnected()){
					enqueueMessageInternal(CONNECTED_MSG);
				} else { enqueueMessageInternal(CONNECTING_MSG); }				
			} else { 
				enqueueMessageInternal(DISCONNECTED_MSG);
				// The BSSID lookup below can still overwrite this if a scan result matches the
				// reported BSSID.
				signalStrength = -1;
			}			
		} else {
			/* WiFi is disabled */
			enqueueMessageInternal(DISABLED_MSG);
			signalStrength = -1;
		}
		// look up the connected AP's signal strength in the latest scan results
		WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
		if ( wifiInfo != null) {
			// get the list of nearby aps
			List<ScanResult> results =  myWifiManager.getScanResults();
			if (results != null){
				// check for the connected aps signal strength
				for (ScanResult result : results){
					// If no result matches, signalStrength keeps its previous value; if several
					// match, the last one wins.
					if (result.BSSID.equals(wifiInfo.getBSSID())){
						signalStrength = processSignalStrength(result.level);					
					}
				}
			}
		}
	}
	
	/** ConnectionChangeReceiver monitors the Wi-Fi status broadcasts, responding to them by calling
	 * the {@link com.tallemex.comm_system.android.WiFiNetwork#checkWiFiStatus} method
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Called on the main thread for every filtered broadcast, including each finished
			// scan.
			checkWiFiStatus();
			
		}
	}
	
	/**
	 * Converts the standard wireless signal level to a intuitively friendlier 0 to 5
	 * 
	 * @param rssi the signal level reported in the scan result
	 * @return a value between 0 and 5 
	 */
	private int processSignalStrength(int rssi){
		// Each band includes its lower bound: -35 gives 5, -50 gives 4, -51 gives 3, -80 gives 2,
		// -96 gives 0. Every int falls in one band, so the result is always 0 to 5.
		int signalStrengthValue = 0;
		
		if (rssi >= -35){
			signalStrengthValue = 5;			
		} else if ((rssi < -35) && (rssi >= -50)){
			signalStrengthValue = 4;
		} else if ((rssi < -50) && (rssi >= -65)){
			signalStrengthValue = 3;
		} else if ((rssi < -65) && (rssi >= -80)){
			signalStrengthValue = 2;
		} else if ((rssi < -80) && (rssi >= -95)){
			signalStrengthValue = 1;
		} else if (rssi < -95) {
			signalStrengthValue = 0;
		}
		return signalStrengthValue;
	}
}
