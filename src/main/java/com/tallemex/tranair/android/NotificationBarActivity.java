/*
 * Shows status icons for airplane mode, cell, backend reach, Bluetooth, battery and GPS, and runs
 * a push-to-talk control for the screens that extend this class. onResume registers receivers,
 * listeners and location updates and starts the repeating tasks, and onPause removes each of them,
 * so the two must stay paired. Status events post Runnables to theUIHandler, and those Runnables
 * change the views. The service connection, the service handle and the keep-alive thread are
 * static, so all screens share them. startedScreens counts live screens so that the keep-alive
 * thread is stopped only when the last screen is destroyed.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tallemex.comm_system.NetworkConnectionStateListener;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.client.TACommSystem;

import java.net.MalformedURLException;

import org.pcgod.mumbleclient.service.IServiceObserver;
import org.pcgod.mumbleclient.service.MumbleService;
import org.pcgod.mumbleclient.service.MumbleServiceConnection;
import org.pcgod.mumbleclient.service.model.Channel;
import org.pcgod.mumbleclient.service.model.Message;
import org.pcgod.mumbleclient.service.model.User;

public abstract class NotificationBarActivity extends TranAirActivity implements View.OnClickListener, View.OnLongClickListener,
	NetworkConnectionStateListener, OnNetworkStateChangeListener {
	/**
	 * Set to null on connection-state changes so that the next onCurrentUserUpdated records the
	 * current user again; while it is non-null, that callback does nothing.
	 */
	Object prevUser;
	/**
	 * Shared by every screen. setupConnection replaces it, and mService is filled lazily from its
	 * getService.
	 */
	static MumbleServiceConnection myConnection;
	static MumbleService mService;
	/**
	 * A single thread shared across screens; onStart creates a new one when there is none or the
	 * old one has been told to stop.
	 */
	private static KeepAliveThread keepAlive;
	/** Screens that have started and are not yet destroyed. */
	private static int startedScreens;
	/**
	 * onStart runs each time the screen becomes visible, so this flag keeps each instance from
	 * adding to startedScreens more than once, and from subtracting more than once in onDestroy.
	 */
	private boolean counted;
	/**
	 * Process-wide, so onCurrentUserUpdated sends the user back to the room only the first time
	 * across all screens.
	 */
	private static volatile boolean returnedToRoomOnce;

	boolean airplaneMode;
	/**
	 * These layouts are not assigned in this class; a subclass must set them before onResume posts
	 * the update tasks, which use them.
	 */
	LinearLayout airplanemodeStatus;
	private int batteryPercentage;
	LinearLayout batteryStatus;
	LinearLayout btStatus;
	LinearLayout cellStatus;
	LinearLayout connectionStatus;
	LinearLayout gpsStatus;
	private LocationManager locationManager;

	/**
	 * Bound to the looper of the thread that builds the activity, so posted Runnables change views
	 * on that thread.
	 */
	final Handler theUIHandler = new Handler();

	@Override
	protected void onStart() {
		super.onStart();
		
		if(!counted) {
			counted = true;
			startedScreens++;
		}
		
		if(TranAirSettings.isPttEnabled()) {
			Log.d("PTT", "NotificationBarActivity#onStart(): PTT Enabled");
			
			// A thread whose loop has ended cannot be restarted, so a stopped one is replaced
			// rather than reused.
			if(keepAlive == null || !keepAlive.getRunning()) {
				keepAlive = new KeepAliveThread();
				keepAlive.start();
				Log.d("PTT", "NotificationBarActivity#onStart(): keepalive started");
			}
			
			setupConnection();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		getTranAirApp().addOnNetworkStateChangeListener(this);
		// Both tasks first run 100 ms after resume; creditcardUpdateTask then reschedules itself
		// every 15 s until onPause removes it.
		theUIHandler.postDelayed(creditcardUpdateTask, 100);
		theUIHandler.postDelayed(connectionUpdateTask, 100);
		TACommSystem.getInstance(getTranAirApp()).addNetworkConnectionStateListener(this);
		// unregisterReceiver throws for a receiver that is not registered, so these registrations
		// must stay matched with onPause.
		registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

		// Seeds the GPS icon from the app's known state before the first location callback
		// arrives.
		setGPSIcon(getTranAirApp().isGPSConnected());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Uses the app's chosen provider, or the passive provider when there is none, and asks for
		// updates at most every 30,000 ms with no minimum distance.
		locationManager.requestLocationUpdates(getTranAirApp().getProvider() != null ? getTranAirApp().getProvider()
			: LocationManager.PASSIVE_PROVIDER, 30 * 1000L, 0, locationListener);
		
		// Does nothing while mService is still null, as on a first resume before binding
		// completes.
		goBackToYourRoom();
		Log.d("PTT", "NotificationBarActivity#onResume(): goBackToYourRoom() called");
		
		if(TranAirSettings.isPttEnabled()) {
			Log.d("PTT", "NotificationBarActivity#onResume(): PTT Enabled");
			
			// Binding is asynchronous, so getService may still return null here; in that case the
			// observer is not registered on this resume.
			if(myConnection == null) {
				Log.d("PTT", "NotificationBarActivity#onResume(): myConnection is null. Calling setupConnection()");
				setupConnection();
			}
			
			if(mService == null && myConnection != null) {
				Log.d("PTT", "NotificationBarActivity#onResume(): mService is null. Getting handle from myConnection");
				
				if(myConnection == null) { // check again...
					setupConnection();
				}
				mService = myConnection.getService();
			}
			
			if(mService != null) {
				// Registered here and unregistered in onPause.
				mService.registerObserver(myServiceObserver);
				Log.d("PTT", "NotificationBarActivity#onResume(): registering service observer");
			}
		}
		
		if(TranAirSettings.isPttEnabled()) {
			theUIHandler.post(new Runnable() {
				@Override
				public void run() {
					View v = findViewById(R.id.notification_bar);
					if(v != null) {
						v.setOnLongClickListener(NotificationBarActivity.this);
					}
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// batteryUpdateTask is removed too, because batteryInfoReceiver may have posted it.
		theUIHandler.removeCallbacks(creditcardUpdateTask);
		theUIHandler.removeCallbacks(connectionUpdateTask);
		theUIHandler.removeCallbacks(batteryUpdateTask);
		// locationManager is assigned in onResume, so this relies on onResume having run first.
		locationManager.removeUpdates(locationListener);
		getTranAirApp().removeOnNetworkStateChangeListener(this);
		TACommSystem.getInstance(getTranAirApp()).removeNetworkConnectionStateListener(this);
		unregisterReceiver(airplaneModeReceiver);
		unregisterReceiver(batteryInfoReceiver);
		
		if(mService != null) {
			Log.d("PTT", "NotificationBarActivity#onPause(): UNregistering service observer");
			mService.unregisterObserver(myServiceObserver);
		}
	}
	
	@Override
	public void onDestroy() {
		// When the last counted screen goes away, the keep-alive loop is told to stop, and it
		// exits after its current sleep of up to 15 s.
		if(counted) {
			counted = false;
			startedScreens--;
		}
		
		if(TranAirSettings.isPttEnabled()) {
			goBackToYourRoom();
			
			if(keepAlive != null && startedScreens == 0) {
				keepAlive.setRunning(false);
				Log.d("PTT", "NotificationBarActivity#onDestroy(): stopping keepalive thread");
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onConnected() {
		// Posts the redraw instead of touching views, so the work runs on theUIHandler's thread.
		theUIHandler.post(connectionUpdateTask);
	}

	@Override
	public void onDisconnected() {
		theUIHandler.post(connectionUpdateTask);
	}

	@Override
	public void onNetworkStateChange() {
		theUIHandler.post(connectionUpdateTask);
	}

	// Every 15 seconds, drop recent charges that are older than ten minutes
	private final Runnable creditcardUpdateTask = new Runnable() {
		// The record holds '^'-separated entries of the form digits|total|swipeTimeMillis.
		// Surviving entries are written back with a trailing '^'. split drops trailing empty
		// strings, so that '^' does not create an empty entry on the next pass.
		public void run() {
			String recentCreditcardsRecord = TranAirSettings.getRecentCharges();
			String newrecentCreditcardsRecord = "";
			
			// An empty record skips parsing and writing but still reschedules the task below.
			if (!recentCreditcardsRecord.isEmpty()) {
				String[] creditcards = recentCreditcardsRecord.split("\\^");

				if (creditcards != null && creditcards.length > 0) {
					for (String favoriteData : creditcards) {
						String[] creditcardInfo = favoriteData.split("\\|");
						
						if (creditcardInfo != null && creditcardInfo.length > 0) {
							String digits = creditcardInfo[0];
							String total = creditcardInfo[1];
							long swipeTime = Long.parseLong(creditcardInfo[2]); // timestamp when credit card was swiped
							long currentTime = System.currentTimeMillis();
							// 10 * 60 * 1000 = 600,000 ms; an entry swiped at 1,000,000 ms is kept
							// until the current time reaches 1,600,000.
							long deltaSwipeTime = (swipeTime + (10 * 60 * 1000));
							
							if (currentTime < deltaSwipeTime) {
								String newCreditcard = digits + "|" + total + "|" + Long.toString(swipeTime) + "^";
								
								if (newrecentCreditcardsRecord.isEmpty()) {
									newrecentCreditcardsRecord = newCreditcard;
								} else {
									newrecentCreditcardsRecord += newCreditcard;
								}
							}
						}
					}
					
					// Writes an empty string when every entry has expired.
					TranAirSettings.setRecentCharges(newrecentCreditcardsRecord);
				}
			}
			
			// Reschedules even when nothing was recorded, so the task repeats every 15 s until
			// onPause removes it.
			theUIHandler.postDelayed(this, 15 * 1000);
		}
	};

	private final BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "state" extra of the airplane-mode broadcast is true while the mode is on; a
			// missing extra counts as off.
			airplaneMode = intent.getBooleanExtra("state", false);
			theUIHandler.post(connectionUpdateTask);
		}
	};

	final Runnable connectionUpdateTask = new Runnable() {
		// Airplane mode overrides everything else. Otherwise the cell icon follows isOnline, and
		// the communication icon is lit only when the app is both online and able to reach the
		// backend.
		public void run() {
			Log.d("TranAirNET", "connectionUpdateTask updating " + NotificationBarActivity.this);
			Log.d("TranAirNET", "State dump:");
			Log.d("TranAirNET", " - airplaneMode = " + airplaneMode);
			Log.d("TranAirNET", " - TranAirApplication.isOnline() = " + getTranAirApp().isOnline());
			Log.d("TranAirNET", " - TranAirApplication.canReachBackend() = " + getTranAirApp().canReachBackend());
			
			if (airplaneMode) {
				airplanemodeStatus.setVisibility(View.VISIBLE);
				connectionStatus.setBackgroundResource(R.drawable.communication_0);
				airplanemodeStatus.setBackgroundResource(R.drawable.airplanemode_1);
				cellStatus.setBackgroundResource(R.drawable.cell_none);
				btStatus.setBackgroundResource(R.drawable.bluetooth_none);
			} else {
				airplanemodeStatus.setVisibility(View.INVISIBLE);

				if (getTranAirApp().isOnline()) {
					cellStatus.setBackgroundResource(R.drawable.cell_1);
					
					if (getTranAirApp().canReachBackend()) {
						connectionStatus.setBackgroundResource(R.drawable.communication_1);
					} else {
						connectionStatus.setBackgroundResource(R.drawable.communication_0);
					}
				} else {
					cellStatus.setBackgroundResource(R.drawable.cell_0);
					connectionStatus.setBackgroundResource(R.drawable.communication_0);
				}

				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// getDefaultAdapter returns null on a device without Bluetooth, which shows
				// bluetooth_none rather than on or off.
				if (mBluetoothAdapter == null) {
					btStatus.setBackgroundResource(R.drawable.bluetooth_none);
				} else {
					if (mBluetoothAdapter.isEnabled()) {
						btStatus.setBackgroundResource(R.drawable.bluetooth_1);
					} else {
						btStatus.setBackgroundResource(R.drawable.bluetooth_0);
					}
				}
			}

			connectionStatus.postInvalidate();
			airplanemodeStatus.postInvalidate();
			btStatus.postInvalidate();
			cellStatus.postInvalidate();
		}
	};

	private final BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Takes the raw "level" extra as a percentage; it is 0 when the extra is missing.
			batteryPercentage = intent.getIntExtra("level", 0);
			theUIHandler.post(batteryUpdateTask);
		}
	};

	final Runnable batteryUpdateTask = new Runnable() {
		public void run() {
			// Buckets: 0–1 gives battery_00, 2–10 gives _10, 11–20 gives _20, 21–40, 41–60, 61–80
			// and 81–100 the rest; for example, 15 shows battery_20. A value outside 0–100 leaves
			// the icon unchanged.
			if (batteryPercentage >= 0 && batteryPercentage < 2) {
				batteryStatus.setBackgroundResource(R.drawable.battery_00);
			} else if (batteryPercentage > 1 && batteryPercentage <= 10) {
				batteryStatus.setBackgroundResource(R.drawable.battery_10);
			} else if (batteryPercentage > 10 && batteryPercentage <= 20) {
				batteryStatus.setBackgroundResource(R.drawable.battery_20);
			} else if (batteryPercentage > 20 && batteryPercentage <= 40) {
				batteryStatus.setBackgroundResource(R.drawable.battery_40);
			} else if (batteryPercentage > 40 && batteryPercentage <= 60) {
				batteryStatus.setBackgroundResource(R.drawable.battery_60);
			} else if (batteryPercentage > 60 && batteryPercentage <= 80) {
				batteryStatus.setBackgroundResource(R.drawable.battery_80);
			} else if (batteryPercentage > 80 && batteryPercentage <= 100) {
				batteryStatus.setBackgroundResource(R.drawable.battery_100);
			}

			batteryStatus.postInvalidate();
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setGPSIcon(true);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only the app's chosen provider counts here; if getProvider returns null,
			// equalsIgnoreCase is false and the icon is left alone.
			if (provider.equalsIgnoreCase(getTranAirApp().getProvider())) {
				setGPSIcon(false);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (provider.equalsIgnoreCase(getTranAirApp().getProvider())) {
				setGPSIcon(true);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Status changes from any provider set the icon: AVAILABLE lights it, and every other
			// status clears it.
			setGPSIcon(status == LocationProvider.AVAILABLE);
		}
	};

	/**
	 * Posts to theUIHandler so it can be called from location callbacks as well as from onResume.
	 */
	private void setGPSIcon(boolean connected) {
		if (connected) {
			theUIHandler.post(new Runnable() {
				public void run() {
					gpsStatus.setBackgroundResource(R.drawable.gps_1);
					gpsStatus.postInvalidate();
				}
			});
		} else {
			theUIHandler.post(new Runnable() {
				public void run() {
					gpsStatus.setBackgroundResource(R.drawable.gps_0);
					gpsStatus.postInvalidate();
				}
			});
		}
	}
	
	/**
	 * With PTT off, the button is disabled and removed from layout. Otherwise pressing it queues a
	 * TALKING task and releasing it queues DONETALKING. onTouch returns false, so the touch is not
	 * consumed.
	 */
	protected void setupPttButton(View ptt_view) {
		if (!TranAirSettings.isPttEnabled()) {
			ptt_view.setEnabled(false);
			ptt_view.setVisibility(View.GONE);
		} else {
			// Read once when the button is set up; a later change to the unit id is not seen by
			// this listener.
			final String unitId = TranAirSettings.getUnitId();

			// an OnTouch listener so we can handle down/up
			ptt_view.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Gets the service lazily. If binding has not delivered it yet, the
							// press is ignored.
							if(mService == null) {
								if(myConnection == null) {
									setupConnection();
								}
								mService = myConnection.getService();
								if(mService == null) {
									return false; // can't do this now
								}
							}
							
							// While disconnected, only a toast is shown and nothing is sent; the
							// matching ACTION_UP still queues DONETALKING.
							if(!mService.isConnected()) {
								Toast.makeText(NotificationBarActivity.this, "TRANsmitter service not yet connected, please wait...", Toast.LENGTH_LONG).show();
								break;
							}
                         
							try {
								new PTTMuteDeafenTask(NotificationBarActivity.this, mService, unitId, PTTMuteDeafenTask.ACTION.TALKING).execute();
							} catch (MalformedURLException e) {
								Log.e("TranAir", "MalformedURLException when trying to unmute in "
									+ NotificationBarActivity.class.getSimpleName() + "; UnitID: " + unitId, e);
								// When the task cannot be built, recording is turned off directly
								// instead.
								mService.setRecording(false);
							}
							break;
	                     
						case MotionEvent.ACTION_UP:
							// Relies on mService having been obtained, as on the ACTION_DOWN
							// before it.
							try {
								new PTTMuteDeafenTask(NotificationBarActivity.this, mService, unitId, PTTMuteDeafenTask.ACTION.DONETALKING).execute();
							} catch(MalformedURLException e) {
								Log.e("TranAir", "MalformedURLException when trying to mute in "
									+ NotificationBarActivity.class.getSimpleName() + "; UnitID: " + unitId, e);
								mService.setRecording(false);
							}
							break;
					}
					
					return false;
				}
			});
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returns false so a long press on the notification bar is not consumed.
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_RESET_BT shows an indeterminate progress dialog that the user can cancel; other
		// ids go to the superclass.
		return (id == DIALOG_RESET_BT ?
			ProgressDialog.show(this, null, "Resetting bluetooth connection\nPlease wait...", true, true)
			:
			super.onCreateDialog(id));
	}
	
	void goBackToYourRoom() {
		// Returns at once without a service. Otherwise it queues a DONETALKING task for the
		// current unit id, and falls back to setRecording(false) if that task cannot be built.
		if(mService == null) {
			return; // can't do this now!
		}

		String unitId = TranAirSettings.getUnitId();

		try {
			new PTTMuteDeafenTask(this, mService, unitId, PTTMuteDeafenTask.ACTION.DONETALKING).execute();
		} catch (MalformedURLException e) {
			Log.e("TranAir", "MalformedURLException when trying to deafen in "
					+ NotificationBarActivity.class.getSimpleName() + "; UnitID: "
					+ unitId, e);
			mService.setRecording(false);
		}
	}
	
	/**
	 * Every 15 s, while not paused, either sends a connect command to the service when it is
	 * disconnected or calls goBackToYourRoom when it is connected. The observer unpauses it on
	 * state 0 and pauses it on state 3.
	 */
	class KeepAliveThread extends Thread {
		/**
		 * Starts paused, so a new thread idles until the observer unpauses it.
		 */
		public volatile boolean paused = true;
		/**
		 * Cleared by onDestroy for the last screen; the loop ends after its current sleep.
		 */
		private volatile boolean isRunning = true;
		
		KeepAliveThread() {
			super("NotificationBarActivity#KeepAliveThread");
		}
		
		public void setRunning(boolean state) {
			isRunning = state;
		}
		
		public boolean getRunning() {
			return isRunning;
		}
		
		public void setPaused(boolean state) {
			paused = state;
		}
		
		@Override
		public void run() {
			while(isRunning) {
				if(!TranAirSettings.isPttEnabled()) {
					// Stays paused after PTT is disabled until the observer unpauses it.
					paused = true; // set it so we don't do anything
				}
				
				try {
					// Sleeping comes first, so the first attempt happens at least 15 s after
					// unpausing.
					sleep(15 * 1000);
				} catch (Exception e) {
					Log.e("TranAir", "KeepAliveThread Interrupted!", e);
					// Sets the interrupt flag again after the caught exception, then carries on
					// with the loop.
					Thread.currentThread().interrupt();
				}
				
				if(!paused) {
					if(mService == null) {
						if(myConnection == null) {
							setupConnection();
						}
						mService = myConnection.getService();
						// No service yet: skip this round and go back to sleep.
						if(mService == null) {
							yield(); // can't do this now
							continue;
						}
					}
					
					if(!mService.isConnected()) {
						String id = TranAirSettings.getUnitId();
						String addr = TranAirSettings.getPttAddress();
						String pwd = TranAirSettings.getPttPassword();
						String server = "";
						int port = -1;

						// The address is "host" or "host:port". A bare host gets port 64738. With
						// more than one colon, server stays empty and port stays -1. A non-numeric
						// port also leaves port at -1.
						String[] server_and_port = addr.split(":");

						if(server_and_port.length == 1) {
							server = server_and_port[0];
							port = 64738;
						} else if(server_and_port.length == 2) {
							server = server_and_port[0];
							try {
								port = Integer.valueOf(server_and_port[1]);
							} catch (NumberFormatException e) {
								Log.e("TranAir", "KeepAliveThread: invalid port in PTT address", e);
							}
						}
						
						// The unit id is sent as the username, together with the parsed host and
						// port and the stored password.
						Intent connectionIntent  = new Intent(NotificationBarActivity.this, MumbleService.class);
						connectionIntent.setAction("mumbleclient.action.CONNECT");
						connectionIntent.putExtra("mumbleclient.extra.HOST", server);
						connectionIntent.putExtra("mumbleclient.extra.PORT", port);
						connectionIntent.putExtra("mumbleclient.extra.USERNAME", id);
						connectionIntent.putExtra("mumbleclient.extra.PASSWORD", pwd);
						mService.onStartCommand(connectionIntent, -1, -1); // going behind its back because we're not a Service
					} else {
						goBackToYourRoom();
					}
				}
			}
		}
	}
	
	static {
		returnedToRoomOnce = false;
	}
	
	final IServiceObserver myServiceObserver = new IServiceObserver() {
		// Set on state 3 and cleared on the first state-0 callback, so repeated state-0 callbacks
		// unpause the keep-alive thread only once per connection.
		private boolean careAboutDisconnect = true;
		
		@Override
		public void onConnectionStateChanged(int state) throws RemoteException {
		          
			if(myConnection == null) {
				setupConnection();
			}
			
			// Refreshes mService from the connection on every state change, and returns early
			// while binding has not produced a service.
			mService = myConnection.getService();
			
			if(mService == null) {
				return;
			}
				
			if(state == 3) {
				// Callbacks may run off the UI thread, so the toast is posted to theUIHandler.
				theUIHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(NotificationBarActivity.this, "TRANsmitter connected", Toast.LENGTH_LONG).show();
					}
				});
				
				careAboutDisconnect = true; // so we know to reconnect if we get disconnected
				prevUser = null; // so we hit the first if.
				// Connected, so keep-alive attempts stop until the next state-0 callback unpauses
				// them.
				keepAlive.setPaused(true);
				goBackToYourRoom();
			} else if(state == 0) {
				
				if(careAboutDisconnect) {
					
					careAboutDisconnect = false; // so we don't show a bunch of disconnect Toasts
					prevUser = null; // "
					
					if(keepAlive == null) {
						keepAlive = new KeepAliveThread();
						keepAlive.start();
					}
					
					keepAlive.setPaused(false);
				}
			}
		}
		
		@Override
		public void onCurrentUserUpdated() throws RemoteException {
			// Only the first update after prevUser was cleared does any work.
			if(prevUser == null) {
				if(mService == null) {
					if(myConnection == null) {
						setupConnection();
					}
					mService = myConnection.getService();
					if(mService == null) {
						return; // can't do this now
					}
				}
				
				prevUser = mService.getCurrentUser();
				// Because the flag is static, only the first recorded user, across all screens,
				// triggers goBackToYourRoom.
				if(!returnedToRoomOnce) {
					goBackToYourRoom();
					returnedToRoomOnce = true;
				}
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onChannelAdded(Channel newChannel) throws RemoteException { }
		@Override
		public void onChannelRemoved(Channel oldChannel) throws RemoteException { }
		@Override
		public void onChannelUpdated(Channel updatedChannel) throws RemoteException { }
		@Override
		public void onCurrentChannelChanged() throws RemoteException { }
		@Override
		public void onMessageReceived(Message msg) throws RemoteException { }
		@Override
		public void onMessageSent(Message msg) throws RemoteException { }
		@Override
		public void onUserAdded(User user) throws RemoteException { }
		@Override
		public void onUserRemoved(User user) throws RemoteException { }
		@Override
		public void onUserUpdated(User user) throws RemoteException { }
	};
	
	void setupConnection() {
		// Binding is asynchronous, so callers that read getService right after this call may get
		// null; every caller shown checks for that.
		myConnection = new MumbleServiceConnection(this);
		myConnection.bind();
	}
	
	public IServiceObserver getObserver() {
		// Returns the same observer that onResume registers on the service.
		return myServiceObserver;
	}
}
