package com.tallemex.comm_system;

import com.tallemex.state_machine.Message;
import com.tallemex.state_machine.StateMachineController;

/**
 * <p>
 * Network is a {@link StateMachineController} that tracks the state of a network connection on behalf of the
 * {@link CommSystem}, which observes its state transitions and responds to changes in the network state.
 * </p>
 */
public abstract class Network extends StateMachineController {
	
	/** The String representation of the STOPPED state. */
	public static final String STOPPED = "NETWORK STOPPED";
	/** The String representation of the CONNECTING state. */
	public static final String CONNECTING = "NETWORK CONNECTING";
	/** The String representation of the CONNECTED state. */
	public static final String CONNECTED = "NETWORK CONNECTED";
	/** The String representation of the DISCONNECTED state. */
	public static final String DISCONNECTED = "NETWORK DISCONNECTED";
	/** The String representation of the DISABLED state. */
	public static final String DISABLED = "NETWORK DISABLED";
	
	/** In normal operation, tells the <b>Network</b> to <b>START</b> or <b>RUN</b>. */
	public static final Message START = new Message("START");
	/** In normal operation, tells the <b>Network</b> to <b>STOP</b>. */
	public static final Message STOP = new Message("STOP");
	
	/** Enqueued when the network is wholly disabled. */
	protected static final Message DISABLED_MSG = new Message("NETWORK DISABLED");
	/** Enqueued when the network is wholly disconnected. */
	protected static final Message DISCONNECTED_MSG = new Message("NETWORK DISCONNECTED");
	/** Enqueued when the network is connecting. */
	protected static final Message CONNECTING_MSG = new Message("NETWORK CONNECTING");
	/** Enqueued when the network is connected on at least one channel. */
	protected static final Message CONNECTED_MSG = new Message("NETWORK CONNECTED");
	
	/** When set, tells the thread to wake up when sleeping and deal with the fact that its world will stop spinning in a moment. */
	protected static final Message WAKE_UP_THREAD = new Message("WAKE UP THREAD");
	
	/** A boolean flag that determines whether this Network's thread is running or not. */
	private boolean running = false;
	/** A boolean flag that determines whether this Network's thread has been (or is about to be) tasked with death. */
	private boolean dying = false;
	
	/** The current network connection state. True if it is connected, false otherwise. */
	protected boolean connected = false;
	/** The signal strength. Defaults to {@code -1}, which cannot represent a real signal strength. */
	protected int signalStrength = -1;
	
	/**
	 * Stays -1 until a subclass sets it.
	 */
	public int getSignalStrength() {
		return signalStrength;
	}
	
	/**
	 * CommSystem.networkAvailable reads this flag, not the state machine's state, so subclasses
	 * must keep it current.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/** @see StateMachineController#enqueueMessage(Message) */
	@Override
	public void enqueueMessage(Message msg) {
		// Only START and STOP are accepted here. Connection messages must come through
		// enqueueMessageInternal, and anything else is dropped silently.
		if (msg.equals(STOP) || msg.equals(START))
			messageQueue.offer(msg);
	}
	
	/**
	 * Allows one to enqueue connection state messages to the {@link Network} directly. It only allows the following messages to be
	 * passed in:
	 * <ul>
	 * <li>{@link #CONNECTED_MSG}</li>
	 * <li>{@link #CONNECTING_MSG}</li>
	 * <li>{@link #DISCONNECTED_MSG}</li>
	 * <li>{@link #DISABLED_MSG}</li>
	 * </ul>
	 * All other messages are discarded and ignored.
	 */
	protected void enqueueMessageInternal(Message connectionMsg) {
		// Each accepted message has the same name as a state, for example CONNECTED_MSG and
		// CONNECTED are both "NETWORK CONNECTED".
		if (connectionMsg.equals(CONNECTED_MSG) || connectionMsg.equals(CONNECTING_MSG) || connectionMsg.equals(DISCONNECTED_MSG) || connectionMsg.equals(DISABLED_MSG)) {
			messageQueue.offer(connectionMsg);
		}
	}
	
	/** @see ManageableRunnable#start() */
	@Override
	public synchronized void start() {
		running = true;
		this.notify();
	}
	
	/** @see ManageableRunnable#pause() */
	@Override
	public void pause() {
		running = false;
		messageQueue.offer(WAKE_UP_THREAD);
	}
	
	/** @see ManageableRunnable#stop() */
	@Override
	public void stop() {
		// Unlike Getter.stop, this touches no helper or executor; it only marks the run loop to
		// end.
		dying = true;
		messageQueue.offer(WAKE_UP_THREAD);
		synchronized (this) {
			this.notify();
		}
	}
	
	/** @see ManageableRunnable#isRunning() */
	@Override
	public boolean isRunning() {
		return running;
	}
	
	/** @see ManageableRunnable#run() */
	@Override
	public synchronized void run() {
		// The monitor is held for the whole loop and released only inside wait(), where start()
		// or stop() can notify.
		Thread.currentThread().setName(getClass().getSimpleName() + "-main_thread");
		while (!dying) {
			if (running) {				
				// Take the top Message from the queue as long as we're running.
				Message msg;
				try {
					msg = messageQueue.take();
				} catch (InterruptedException e) {
					continue;
				}
				// WAKE_UP_THREAD only unblocks take() so the flags are re-read; it never reaches
				// the state machine.
				if (!msg.equals(WAKE_UP_THREAD))
					stateMachine.sendMessage(msg);
			} else {
				try {
					// Waits until start() is called and calls notify();
					wait();
				} catch (InterruptedException e) {
					// Eat the exception. It's A OK.
				}
			}
		}
	}
}
