package com.tallemex.comm_system;

import android.util.Log;

import com.tallemex.state_machine.ManageableRunnable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>
 * Sender is a {@link ManageableRunnable} that takes {@link SendParcel}s from its queue and sends them over its specified
 * communication medium using {@link #doSend(SendParcel)}. Senders are managed in the {@link CommSystem} context.
 * </p>
 * 
 * @see ManageableRunnable
 * @see CommSystem
 */
public abstract class Sender implements ManageableRunnable {
	
	/** A SendParcel that gets enqueued to the {@link #mySendQueue} when {@link #pause} or {@link #stop} is called, to wake up the
	 * thread. It is only equal to itself.
	 */
	protected static final SendParcel WAKE_UP_THREAD = new SendParcel() {
		// Identity comparison, so only this one object is treated as the wake-up marker and never
		// a real parcel.
		@Override
		public boolean equals(Object compareObj) {
			return compareObj == this;
		}
	};
	
	// --> Protected Fields
	/** A BlockingQueue that accepts {@link SendParcel}s to send. */
	protected BlockingQueue<SendParcel> mySendQueue;
	/** An ExecutorService to which this Sender will send it's helper objects. */
	protected ExecutorService myHelperExecutorService;
	// <-- Protected Fields
	
	// --> Status flags
	/** Determines if this Runnable's thread is running or has been told to pause operations. */
	private boolean running = false;
	/** Determines if this Runnable has been told to die. */
	private boolean dying = false;
	// <-- Status flags
	
	// --> Class-defining fields
	/** The URL to which this Sender's messages should be sent. */
	private URL myURL;
	// <-- Class-defining fields
	
	public Sender(String url) throws MalformedURLException {
		myURL = new URL(url);
		mySendQueue = new LinkedBlockingQueue<SendParcel>();
		myHelperExecutorService = Executors.newCachedThreadPool();
	}
	
	/** <p>
	 * Sends some data to the Sender so it can be sent.
	 * </p>
	 * 
	 * @param toSend
	 *            The data that will be sent.
	 */
	public void send(SendParcel toSend) {
		Log.d("DEBUG", "Sender.send() called");
		// The queue is an unbounded LinkedBlockingQueue, so the offer always succeeds. doSend runs
		// later on the Sender thread, one parcel at a time in queue order.
		mySendQueue.offer(toSend);
	}
	
	public String getURL() {
		return myURL.toString();
	}
	
	// --> ManageableRunnable Method Implementations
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
		mySendQueue.offer(WAKE_UP_THREAD);
	}
	
	/** @see ManageableRunnable#stop() */
	@Override
	public void stop() {
		// dying is set before the marker, so the loop exits once take() returns; parcels still
		// queued are never sent.
		dying = true;
		mySendQueue.offer(WAKE_UP_THREAD);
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
	// Submitted to the ExecutorService by the addSender method in CommSystem.
	@Override
	public synchronized void run() {
		// The monitor is held for the whole loop and released only inside wait(), where start()
		// or stop() can notify.
		Thread.currentThread().setName(getClass().getSimpleName() + "-main_thread");
		while (!dying) {
			if (running) {
				SendParcel toSend;
				try {
					toSend = mySendQueue.take();
				} catch (InterruptedException e) {
					continue;
				}
				Log.d("DEBUG", "sending SendParcel...");
				// Each doSend finishes before the next take(), so a slow send delays every parcel
				// behind it.
				if (!toSend.equals(WAKE_UP_THREAD))
					doSend(toSend);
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
	// <-- ManageableRunnable Method Implementations
	
	/** Sends the data over this Sender's communication medium.
	 * @param toSend The SendParcel with whom the actual sending should take place. */
	protected abstract void doSend(SendParcel toSend);
	
}
