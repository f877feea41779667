package com.tallemex.comm_system;

import android.util.Log;

import com.tallemex.state_machine.Message;
import com.tallemex.state_machine.StateObserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * CommSystem is a container for the various parts that make up a network interface in Android. It can contain any number of
 * {@link Sender}s, {@link Getter}s and {@link Network}s.
 * </p>
 * <p>
 * CommSystem implements the {@link StateObserver} interface and registers itself with all added {@link Network}s. If at least one
 * network is connected, data is passed on to the appropriate Sender.
 * </p>
 * <p>
 * CommSystem also maintains a collection of {@link NetworkConnectionStateListener}s which are notified when the state of the
 * overall network connectivity changes ({@link NetworkConnectionStateListener#onConnected} or
 * {@link NetworkConnectionStateListener#onDisconnected}).
 * </p>
 */
public abstract class CommSystem implements StateObserver {
	
	/** The gateway through which all URL strings are passed to return Sender objects when requested. */
	private Map<String, Sender> senders;
	
	/** The gateway through which all URL strings are passed to return Getter objects when requested. */
	protected Map<String, Getter> getters;
	
	/** The networks this CommSysten contains. */
	private Collection<Network> networks;
	
	/** A list of listeners that will be notified when the overall network connection state changes. */
	private Collection<NetworkConnectionStateListener> networkStateListeners;
	
	/** An instance of ExecutorService used to deploy Callable and Runnable tasks. */
	protected ExecutorService myExecutorService;
	
	/**
	 * Each CommSystem owns one cached thread pool. Every added Getter and Sender runs its main
	 * loop on a pool thread of its own until shutdown() calls shutdownNow.
	 */
	public CommSystem() {
		senders = Collections.synchronizedMap(new HashMap<String, Sender>());
		getters = Collections.synchronizedMap(new HashMap<String, Getter>());
		networks = new CopyOnWriteArraySet<Network>();
		networkStateListeners = new CopyOnWriteArrayList<NetworkConnectionStateListener>();
		myExecutorService = Executors.newCachedThreadPool();
	}
	
	/**
	 * Constructor that takes in one of each type of object contained by a CommSystem.
	 */
	public CommSystem(Map<String, Sender> senders, Map<String, Getter> getters, Collection<Network> networks,
			Collection<NetworkConnectionStateListener> listeners) {
		
		// The containers passed in are kept as they are, not copied, so changes made through them
		// by the caller show up here and the reverse. Each null argument is replaced below by a
		// fresh empty container.
		this.senders = senders;
		this.getters = getters;
		this.networks = networks;
		this.networkStateListeners = listeners;
		
		// Make sure we have copies of each type of object.
		// If they are null, initialize new, empty ones.
		if (this.senders == null)
			this.senders = new HashMap<String, Sender>();
		
		if (this.getters == null)
			this.getters = new HashMap<String, Getter>();
		
		if (this.networks == null)
			this.networks = new CopyOnWriteArraySet<Network>();
		
		if (this.networkStateListeners == null)
			this.networkStateListeners = new CopyOnWriteArrayList<NetworkConnectionStateListener>();
		
		this.senders = Collections.synchronizedMap(this.senders);
		this.getters = Collections.synchronizedMap(this.getters);
		
		myExecutorService = Executors.newCachedThreadPool();
	}
	
	/**
	 * Constructor that takes in a single CommSystem to copy objects from.
	 */
	public CommSystem(CommSystem toCopy) {
		// Copies are shallow. The Sender, Getter, Network and listener objects are shared with
		// toCopy, but adding to or removing from this instance does not change toCopy's
		// containers. A null toCopy gives empty containers.
		if (toCopy != null) {
			this.senders = Collections.synchronizedMap(new HashMap<String, Sender>(toCopy.senders));
			this.getters = Collections.synchronizedMap(new HashMap<String, Getter>(toCopy.getters));
			// Networks copied here are not registered with this instance as observer; only
			// addNetwork does that.
			this.networks = new CopyOnWriteArraySet<Network>(toCopy.networks);
			this.networkStateListeners = new CopyOnWriteArrayList<NetworkConnectionStateListener>(toCopy.networkStateListeners);
		} else {
			senders = Collections.synchronizedMap(new HashMap<String, Sender>());
			getters = Collections.synchronizedMap(new HashMap<String, Getter>());
			networks = new CopyOnWriteArraySet<Network>();
			networkStateListeners = new CopyOnWriteArrayList<NetworkConnectionStateListener>();
		}
		
		myExecutorService = Executors.newCachedThreadPool();
	}
	
	/**
	 * Orders all {@link Getter}s, {@link Sender}s and {@link Network}s to stop, then shuts down the ExecutorService instance.
	 */
	public void shutdown() {
		// A very long timeout, in milliseconds, that will only get triggered in an unexpected situation.
		long superTimeout = 10000L;
		// Start time of the current wait, reset before each wait below.
		long waitStart;
		
		// Tell all Getters to stop.
		for (Getter getter : getters.values().toArray(new Getter[0])) {
			// STOP goes through the Getter's state machine first, so a RUNNING to STOPPED
			// transition pauses its helper. Only after that does stop() end the main loop and stop
			// the helper for good.
			getter.enqueueMessage(Getter.STOP);
			// Wait for the Getter to stop, until the superTimeout has elapsed.
			waitStart = System.currentTimeMillis();
			while (!(getter.getState().equals(Getter.STOPPED)) && System.currentTimeMillis() - waitStart < superTimeout)
				Thread.yield();
			getter.stop();
		}
		
		// Tell all Senders to stop.
		for (Sender sender : senders.values().toArray(new Sender[0])) {
			// Senders are stopped directly; parcels still waiting in a Sender's queue are not sent
			// and get no result callback.
			sender.stop();
		}
		
		// Tell all Networks to stop.
		for (Network network : networks) {
			network.enqueueMessage(Network.STOP);
			// Wait for the Network to stop, until the superTimeout has elapsed.
			waitStart = System.currentTimeMillis();
			while (!(network.getState().equals(Network.STOPPED)) && System.currentTimeMillis() - waitStart < superTimeout)
				Thread.yield();
			network.stop();
		}
		
		// Shut down the ExecutorService.
		myExecutorService.shutdownNow();
	}
	
	/* ----- CommSystem-specific methods ----- */
	
	/**
	 * Adds a new {@link Network} to the container and registers the CommSystem as a {@link StateObserver} to it.
	 */
	public void addNetwork(Network net) {
		// With the default CopyOnWriteArraySet, adding the same Network twice keeps a single entry in
		// insertion order, and a network thread reading the set while another is added does not fail.
		networks.add(net);
		net.addStateObserver(this);
	}
	
	/**
	 * Adds a {@link Getter} to the container and then starts it on a new thread.
	 */
	public void addGetter(Getter getter) {
		// The key is the URL.toString() form from Getter.getURL(). A Getter whose URL is already
		// present is ignored and never started, so the first Getter added for a URL stays.
		if (getters.get(getter.getURL()) == null) {
			getters.put(getter.getURL(), getter);
			// The Getter's run loop waits on a pool thread until start() is called.
			myExecutorService.submit(getter);
		}
	}
	
	/**
	 * Removes a {@link Getter} from the container and stops it on a new {@link Thread}.
	 */
	public void removeGetter(final Getter getter) {
		// A null Getter is ignored.
		if (getter != null) {
			removeGetter(getter.getURL());
		}
	}
	
	/**
	 * Removes a {@link Getter} from the container and stops it on a new {@link Thread}.
	 */
	public void removeGetter(final String url) {
		// A null or empty URL, or one with no Getter, is ignored.
		if ((url != null) && (!"".equals(url))) {
			final Getter toRemove = getters.get(url);
			if (toRemove != null) {
				// Stopping runs on a separate thread so the caller is not blocked. The map entry
				// is removed only after stop() returns, so getGetter can still return this Getter
				// in the meantime.
				Thread getterRemover = new Thread(new Runnable() {
					@Override
					public void run() {
						toRemove.stop();
						getters.remove(url);
					}
				});
				getterRemover.start();
			}
		}
	}
	
	/**
	 * Tries to retrieve the {@link Getter} by the given URL string. If it does not exist, returns null.
	 * 
	 * @param url
	 *            the URL of the Getter you'd like to retrieve.
	 * @return the Getter you have requested as long as it exists, otherwise null.
	 */
	public Getter getGetter(String url) {
		return getters.get(url);
	}
	
	/**
	 * Adds a {@link Sender} to the container and immediately submits it to the {@link ExecutorService}.
	 */
	public void addSender(Sender sender) {
		// Unlike addGetter, a Sender with a URL already present replaces the old map entry. The
		// replaced Sender is not stopped and keeps its pool thread.
		senders.put(sender.getURL(), sender);
		// The Sender's run loop waits until start() is called; parcels sent before that stay
		// queued.
		myExecutorService.submit(sender);
	}
	
	/**
	 * Removes the parameter {@link Sender} from the container and stops it on a new {@link Thread}.
	 */
	public void removeSender(Sender sender) {
		if (sender != null) {
			removeSender(sender.getURL());
		}
	}
	
	/**
	 * Removes a {@link Sender} from the container and stops it on a new {@link Thread}.
	 */
	public void removeSender(final String url) {
		// A null or empty URL, or one with no Sender, is ignored. As with Getters, the entry is
		// removed only after stop() returns.
		if ((url != null) && (!"".equals(url))) {
			final Sender toRemove = senders.get(url);
			if (toRemove != null) {
				Thread senderRemover = new Thread(new Runnable() {
					@Override
					public void run() {
						toRemove.stop();
						senders.remove(url);
					}
				});
				senderRemover.start();
			}
		}
	}
	
	/**
	 * Tries to retrieve the {@link Sender} by the given {@link URL}. If it does not exist, returns null.
	 * 
	 * @param url
	 *            the {@link URL} of the Sender you'd like to retrieve.
	 * @return the Sender you have requested as long as it exists, otherwise null.
	 */
	public Sender getSender(String url) {
		Sender sender = null;
		try {
			// Parsing and re-rendering the URL gives the same form as Sender.getURL(), which is
			// the map key. A malformed URL gives null rather than an exception.
			sender = senders.get(new URL(url).toString());
		} catch (MalformedURLException e) {
		}
		
		return sender;
	}
	
	/**
	 * Determines if the {@link Network} is currently available for use.
	 * 
	 * @return true if at least one network is connected.
	 */
	public boolean networkAvailable() {
		// Every network is checked. With no networks the result is false.
		boolean netUp = false;
		for (Network network : networks) {
			netUp |= network.isConnected();
		}
		return netUp;
	}
	
	/**
	 * Send the data in the {@link SendParcel} to the {@link Sender} that is appropriate based on the URL contained within the
	 * SendParcel.
	 */
	public void send(SendParcel toSend) {
		// Make sure a network is available, unless the data contains the "TA-Reporting" marker, which is passed on regardless.
		if (networkAvailable() || new String(toSend.sendData.data).contains("TA-Reporting")) {
			// This lookup uses sendData.URL exactly as stored, without the URL round trip done in
			// getSender.
			Sender toSendWith = senders.get(toSend.sendData.URL);
			// Failures are reported to the parcel's listeners on the calling thread; nothing is
			// thrown.
			if (toSendWith == null)
				SendParcel.error(toSend, ErrorCodes.NO_SENDER, "There is no sender for that URL (" + toSend.sendData.URL
						+ "). Please instantiate and add one.");
			else {
				Log.d("DEBUG", "dispatching to sender...");
				// Sender.send only queues the parcel; the result reaches the parcel's listeners
				// later, from doSend on the Sender's thread.
				toSendWith.send(toSend);
			}
		} else {	// There is no network available.
			SendParcel.error(toSend, ErrorCodes.NO_NETWORK, "No network is available.");
		}
	}
	
	/**
	 * This method helps reduce the complexity of the calling code in network related areas.
	 * It makes available in one method what would otherwise be many in order to achieve the same goal: registering an
	 * OnReceiveListener to all getters. It will not be used often and is design to eliminate some of the setting that might
	 * otherwise be stated as multiple calls of {@link Getter#addOnReceiveListener(OnReceiveListener)}, especially in the case of
	 * registering to all getters.
	 * 
	 * @param toRegister
	 *            The listener to be registered.
	 */
	public void registerOnReceiveListener(OnReceiveListener toRegister) {
		// Only Getters present at this moment get the listener; Getters added later do not.
		for (Getter getter : getters.values().toArray(new Getter[0])) {
			getter.addOnReceiveListener(toRegister);
		}
	}
	
	/**
	 * This method helps reduce the complexity of the calling code in network related areas.
	 * It makes available in one method what would otherwise be many in order to achieve the same goal: removing an
	 * OnReceiveListener from all getters. It will not be used often and is design to eliminate some of the setting that might
	 * otherwise be stated as multiple calls of {@link Getter#removeOnReceiveListener(OnReceiveListener)}, especially in the case
	 * of removing from all getters.
	 * 
	 * @param toRemove
	 *            The listener to be removed.
	 */
	public void removeOnReceiveListener(OnReceiveListener toRemove) {
		for (Getter getter : getters.values().toArray(new Getter[0])) {
			getter.removeOnReceiveListener(toRemove);
		}
	}
	
	/**
	 * This method helps reduce the complexity of the calling code in network related areas.
	 * It makes available in one method what would otherwise be many in order to achieve the same goal: registering an
	 * OnReceiveListener to one Getter. It will not be used often and is designed to eliminate some of the setting that might
	 * otherwise be stated as multiple calls of {@link Getter#addOnReceiveListener(OnReceiveListener)}.
	 * 
	 * @param toRegister
	 *            The listener to be registered.
	 * @param getterURL
	 *            The URL of the Getter to which the listener is to be registered.
	 */
	public void registerOnReceiveListener(OnReceiveListener toRegister, String getterURL) {
		// For an unknown URL, the listener itself gets NO_SUCH_GETTER with null data, so
		// onReceiveError must accept an ErrorParcel whose data is null.
		Getter getter = getters.get(getterURL);
		if (getter != null) {
			getter.addOnReceiveListener(toRegister);
		} else {
			// We should never get to this point, but if we do, we're going to want to know about it (especially during debugging).
			toRegister.onReceiveError(new ErrorParcel(null, ErrorCodes.NO_SUCH_GETTER, "Attempted to register to a non-existent Getter: " + getterURL));
		}
	}
	
	/**
	 * This method helps reduce the complexity of the calling code in network related areas.
	 * It makes available in one method what would otherwise be many in order to achieve the same goal: removing an
	 * OnReceiveListener from one getter. It will not be used often and is design to eliminate some of the setting that might
	 * otherwise be stated as multiple calls of {@link Getter#removeOnReceiveListener(OnReceiveListener)}.
	 * 
	 * @param toRemove
	 *            The listener to be removed.
	 * @param getterURL
	 *            The URL of the Getter from which the listener is to be removed.
	 */
	public void removeOnReceiveListener(OnReceiveListener toRemove, String getterURL) {
		// An unknown URL is reported to the listener as NO_SUCH_GETTER with null data.
		Getter getter = getters.get(getterURL);
		if (getter != null) {
			getter.removeOnReceiveListener(toRemove);
		} else {
			// We should never get to this point, but if we do, we're going to want to know about it (especially during debugging).
			toRemove.onReceiveError(new ErrorParcel(null, ErrorCodes.NO_SUCH_GETTER, "Attempted to remove from a non-existent Getter: " + getterURL));
		}
	}
	
	/* ----- Implements the StateObserver interface ----- */
	
	/**
	 * When called, this method determines whether any available {@link Network}s are connected. If at least one is connected, the
	 * connected notification is sent to listeners of the connections. If none are connected, the disconnected notification is sent
	 * to the listeners.
	 * 
	 * @see StateObserver#onTransition(Object, Message, Object)
	 */
	@Override
	public void onTransition(Object source, Message trigger, Object destination) {
		// Only Network state names pass this check. They all start with "NETWORK ", so Getter
		// states such as "STOPPED" never match. Every such transition recomputes availability over
		// all networks, so listeners can get onConnected several times in a row.
		if (source.equals(Network.CONNECTED) || source.equals(Network.CONNECTING) || source.equals(Network.DISABLED) || source.equals(Network.DISCONNECTED) || source.equals(Network.STOPPED)) {
			boolean available = networkAvailable();
			if (available) {
				notifyNetworkConnectionStateListenersOnConnected();
			} else {
				notifyNetworkConnectionStateListenersOnDisconnected();
			}
		}
	}
	
	/** @see StateObserver#onNoTransition(Object, Message) */
	@Override
	public void onNoTransition(Object state, Message msg) {
		
	}
	
	/* ----- Follows is the code necessary to manipulate the NetworkConnectionStateListeners ----- */
	
	/**
	 * Registers the listener to the collection of {@link NetworkConnectionStateListener}s.
	 * 
	 * @param listener
	 *            The listener to register.
	 */
	public void addNetworkConnectionStateListener(NetworkConnectionStateListener listener) {
		networkStateListeners.add(listener);
	}
	
	/**
	 * Removes the listener from the collection of {@link NetworkConnectionStateListener}s.
	 * 
	 * @param listener
	 *            The {link NetworkConnectionStateListener} to remove from the collection.
	 */
	public void removeNetworkConnectionStateListener(NetworkConnectionStateListener listener) {
		networkStateListeners.remove(listener);
	}
	
	/**
	 * Notifies all {@link NetworkConnectionStateListener}s that the network has just connected on one or more channels.
	 */
	protected void notifyNetworkConnectionStateListenersOnConnected() {
		Log.d("DEBUG", "Notifying " + networkStateListeners.size() + " listeners that the network is now connected");
		// With the default CopyOnWriteArrayList, listeners may add or remove listeners during a
		// callback without disturbing this loop.
		for (NetworkConnectionStateListener castListener : networkStateListeners) {
			castListener.onConnected();
		}
	}
	
	/**
	 * Notifies all {@link NetworkConnectionStateListener}s that the network is completely disconnected on all channels.
	 */
	protected void notifyNetworkConnectionStateListenersOnDisconnected() {
		Log.d("DEBUG", "Notifying " + networkStateListeners.size() + " listeners that the network is now disconnected");
		for (NetworkConnectionStateListener listener : networkStateListeners) {
			listener.onDisconnected();
		}
	}
}
