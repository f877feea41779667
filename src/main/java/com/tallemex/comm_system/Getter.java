package com.tallemex.comm_system;

import android.util.Log;

import com.tallemex.state_machine.ManageableRunnable;
import com.tallemex.state_machine.Message;
import com.tallemex.state_machine.State;
import com.tallemex.state_machine.StateMachineController;
import com.tallemex.state_machine.StateMachineModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * Getter is a type of {@link StateMachineController} that waits for, receives, and notifies its {@link OnReceiveListener}s of
 * incoming data or messages over it's specified communication medium. To do this, it starts and stops a
 * {@link ManageableRunnable} helper task, which is responsible for actual communication with the network.
 * </p>
 * <p>
 * Getter's StateMachine has three states: {@link Getter#RUNNING}, {@link Getter#STOPPED}, and {@link Getter#UNABLE_TO_CONNECT}. To
 * find out a Getter's current state without having to handle the specifics of each individual situation, use the
 * {@link Getter#isRunning()} method which will indicate whether the Getter is running.
 * </p>
 * 
 * @see ManageableRunnable
 * @see OnReceiveListener
 */
public abstract class Getter extends StateMachineController {
    
    /** The String representation of the <tt>RUNNING</tt> state. */
    public static final String RUNNING = "RUNNING";
    /** The String representation of the <tt>STOPPED</tt> state. */
    public static final String STOPPED = "STOPPED";
    /** The String representation of the <tt>UNABLE_TO_CONNECT</tt> state. */
    public static final String UNABLE_TO_CONNECT = "UNABLE TO CONNECT";
    
    /** In normal operation, tells the <b>Getter</b> to <b>START</b> or <b>RUN</b>. */
    public static final Message START = new Message("START");
    /** In normal operation, tells the <b>Getter</b> to <b>STOP</b>. */
    public static final Message STOP = new Message("STOP");
    /** When set, tells the thread to wake up when sleeping and deal with the fact that its world will stop spinning in a moment. */
    private static final Message WAKE_UP_THREAD = new Message("WAKE UP THREAD");
    
    /** In normal operation, if the helper fails to establish communication with the data source, this should be enqueued. */
    protected static final Message ERROR = new Message("ERROR");
    /** In normal operation, once communication is established with the data source, this should be enqueued. */
    protected static final Message SUCCESS = new Message("SUCCESS");
    
    /** A flag indicating whether this object is currently in a <b>RUNNING</b> state on the StateMachine. */
    private boolean running = false;
    /** A flag indicating whether this object has been tasked with (or has already) terminated execution. */
    private volatile boolean dying = false;
    
    /** The {@link ManageableRunnable} subclass helper task that the Getter starts and stops to communicate over the medium. */
    protected ManageableRunnable myCommunicationHelper;
    /** The URL, or {@link URL}, over which the Getter sends and receives data. */
    protected final URL myURL;
    /** A collection of listeners that will be notified when messages are received from the {@link #myCommunicationHelper} */
    private Collection<OnReceiveListener> myOnReceiveListeners;
    /** An ExecutorService that allows us to easily utilize threadpools in our application. */
    protected ExecutorService myHelperExecutor;
    
    /**
     * Constructs a new <b>Getter</b> with the passed String URL. Automatically constructs the underlying {@link StateMachineModel}
     * with the Getter's state pattern. Takes the URL, instantiates a {@link URL} object pointing to that URL, and sets up the
     * ExecutionService and list of {@link OnReceiveListener}s.
     * 
     * @param url
     *            the String URL on which the Getter is supposed to receive data.
     */
    public Getter(String url) throws MalformedURLException {
        // A malformed URL throws here, before any queue, thread pool or state is set up. getURL()
        // returns this URL's toString(), which CommSystem uses as its map key.
        myURL = new URL(url);
        myOnReceiveListeners = new CopyOnWriteArraySet<OnReceiveListener>();
        // A single-thread pool runs at most one helper task at a time; later submissions wait
        // behind it.
        myHelperExecutor = Executors.newFixedThreadPool(1);
        
        // States
        HashMap<Message, State> startMap = new HashMap<Message, State>();
        HashMap<Message, State> runningMap = new HashMap<Message, State>();
        HashMap<Message, State> errorMap = new HashMap<Message, State>();
        
        // The machine starts in STOPPED. STOPPED takes START to RUNNING and STOP to itself.
        // RUNNING takes START to itself, STOP to STOPPED and ERROR to UNABLE_TO_CONNECT.
        // UNABLE_TO_CONNECT takes SUCCESS to RUNNING and STOP to STOPPED.
        State startState = new State(STOPPED, startMap);
        State runningState = new State(RUNNING, runningMap);
        State errorState = new State(UNABLE_TO_CONNECT, errorMap);
        
        // Mappings and transitions
        startMap.put(START, runningState);
        startMap.put(STOP, startState);
        
        runningMap.put(START, runningState);
        runningMap.put(STOP, startState);
        
        // The error state has no START mapping; only SUCCESS from the helper or STOP leaves it.
        errorMap.put(STOP, startState);
        
        runningMap.put(ERROR, errorState);
        errorMap.put(SUCCESS, runningState);
        
        Collection<State> stateList = new ArrayList<State>(3);
        stateList.add(startState);
        stateList.add(runningState);
        stateList.add(errorState);
        
        this.stateMachine = new StateMachineModel(startState, stateList);
        // The Getter observes its own machine, so starting and pausing the helper is driven from
        // onTransition.
        stateMachine.addStateObserver(this);
    }
    
    public String getURL() {
        return myURL.toString();
    }
    
    /**
     * Adds an {@link OnReceiveListener} to the collection that is to be notified when messages are received from the
     * {@link #myCommunicationHelper}.
     * 
     * @param listener
     *            The listener that is to be added.
     */
    public void addOnReceiveListener(OnReceiveListener listener) {
        myOnReceiveListeners.add(listener);
    }
    
    /**
     * Removes an {@link OnReceiveListener} from the collection that is to be notified when messages are received from the
     * {@link #myCommunicationHelper}.
     * 
     * @param listener
     *            The listener that is to be removed.
     */
    public void removeOnReceiveListener(OnReceiveListener listener) {
        myOnReceiveListeners.remove(listener);
    }
    
    /** @see ManageableRunnable#run() */
    @Override
    public synchronized void run() {
        // The monitor is held for the whole loop and released only inside wait(), which is where
        // the synchronized start() or stop() gets in to notify.
        Thread.currentThread().setName(getClass().getSimpleName() + "-main_thread");
        // dying is volatile so a stop() from another thread ends the loop.
        while (!dying) {
            if (running) {
                Message msg;
                try {
                    msg = messageQueue.take();
                } catch (InterruptedException e) {
                    // An interrupt makes the loop re-read its flags instead of ending the thread.
                    continue;
                }
                // WAKE_UP_THREAD only unblocks take() so the flags are re-read; it never reaches
                // the state machine.
                if (!msg.equals(WAKE_UP_THREAD))
                    stateMachine.sendMessage(msg);
            } else {
                // While paused, the thread sleeps until start() notifies; messages enqueued
                // meanwhile stay queued.
                try {
                    // Waits until start() is called and calls notify();
                    wait();
                } catch (InterruptedException e) {
                    // This is A OK.
                }
            }
        }
    }
    
    /** @see ManageableRunnable#start() */
    @Override
    public synchronized void start() {
        // running is set before notify, under the monitor, so the woken loop sees it as true.
        running = true;
        this.notify();
    }
    
    /** @see ManageableRunnable#pause() */
    @Override
    public void pause() {
        running = false;
        // The marker wakes a blocked take() so the loop sees running as false and moves to wait().
        messageQueue.offer(WAKE_UP_THREAD);
    }
    
    /** @see ManageableRunnable#stop() */
    @Override
    public void stop() {
        // dying must be set before stopHelper, which then stops the helper instead of pausing it
        // and clears the listeners. shutdownNow interrupts any running helper task.
        dying = true;
        messageQueue.offer(WAKE_UP_THREAD);
        synchronized (this) {
            this.notify();
        }
        stopHelper();
        myHelperExecutor.shutdownNow();
    }
    
    /** @see ManageableRunnable#isRunning() */
    @Override
    public boolean isRunning() {
        return running;
    }
    
    // ----- Follows are the methods of the StateObserver to be implemented -----
    /** @see StateObserver#onTransition(Object, Message, Object) */
    @Override
    public void onTransition(Object from, Message trigger, Object to) {
        // States are compared by their name strings. Any pair not in the constructor's table
        // throws from inside the observer callback.
        if (from.equals(STOPPED)) {
            if (to.equals(RUNNING)) {
                // Tell helper to start
                startHelper();
            } else if (to.equals(STOPPED)) {
                // Do nothing
            } else {
                throw new IllegalStateException("Illegal transition occurred!\n[" + from.toString() + "]" + "->[" + to.toString() + "]");
            }
        } else if (from.equals(RUNNING)) {
            if (to.equals(RUNNING)) {
                // Do nothing
            } else if (to.equals(STOPPED)) {
                // Tell helper to stop
                stopHelper();
            } else if (to.equals(UNABLE_TO_CONNECT)) {
                // The helper reported an error; only log the transition
                Log.d("HttpGetter", "Transitioned from RUNNING to UNABLE_TO_CONNECT");
            } else {
                throw new IllegalStateException("Illegal transition occurred!\n[" + from.toString() + "]" + "->[" + to.toString() + "]");
            }
        } else if (from.equals(UNABLE_TO_CONNECT)) {
            if (to.equals(RUNNING)) {
                // Tell helper to go!
                startHelper();
            } else if (to.equals(STOPPED)) {
                // Tell helper to S.T.O.P.
                stopHelper();
            } else {
                throw new IllegalStateException("Illegal transition occurred!\n[" + from.toString() + "]" + "->[" + to.toString() + "]");
            }
        } else {
            // Unknown state!
            throw new IllegalStateException("Received onTransition from an unknown state!\n" + from.toString());
        }
    }
    
    /** @see StateObserver#onNoTransition(Object, Message) */
    @Override
    public void onNoTransition(Object state, Message msg) {
        // Do nothing
    }
    
    /** @see StateMachineController#enqueueMessage(Message) */
    @Override
    public void enqueueMessage(Message msg) {
        // Outside callers can only send START and STOP. ERROR and SUCCESS come through
        // enqueueMessageInternal, and anything else is dropped silently.
        if (msg.equals(STOP) || msg.equals(START)) {
            super.enqueueMessage(msg);
        }
    }
    
    // ----- Follows are the methods with direct interaction with the myCommunicationHelper -----
    /** Tells the {@link #myCommunicationHelper} to <tt>START</tt> communication. Should be called only from onTransition! */
    protected void startHelper() {
        // With no helper set, state changes do not affect any communication.
        if (myCommunicationHelper != null)
            myCommunicationHelper.start();
    }
    
    /** Tells the {@link #myCommunicationHelper} to pause communication, unless the {@link #dying} flag has been set. If it has, the
     * call to this method will result in a helper {@link #stop()} instead. Should be called only from onTransition! */
    protected void stopHelper() {
        // Listeners are cleared only on the dying path; a pause keeps them registered.
        if (myCommunicationHelper != null) {
            if (dying) {
                myCommunicationHelper.stop();
                // The helper isn't responsible for notifying all of it's listeners
                // to drop their connections before dying (or anything else, for that matter)
                // so the Getter clears them itself, as it isn't going to be used again.
                myOnReceiveListeners.clear();
            } else {
                myCommunicationHelper.pause();
            }
        }
    }
    
    // ----- Follows are methods with direct interaction with the OnReceiveListeners -----
    /**
     * Calls the {@link OnReceiveListener#onReceive(DataParcel)} method on every {@link OnReceiveListener} in the
     * {@link #myOnReceiveListeners} collection.
     * 
     * @param data
     *            The data to send to the {@link OnReceiveListener}s.
     */
    protected void notifyListenersOnReceive(DataParcel data) {
        // The listeners are a CopyOnWriteArraySet. The loop walks a snapshot, so changes made
        // during a callback apply only to later notifications, and a listener added twice is
        // called once.
        Iterator<OnReceiveListener> iter = myOnReceiveListeners.iterator();
        while (iter.hasNext())
            iter.next().onReceive(data);
    }
    
    /**
     * Calls the {@link OnReceiveListener#onReceiveError(ErrorParcel)} method on every {@link OnReceiveListener} in the
     * {@link #myOnReceiveListeners} collection.
     * 
     * @param error
     *            The error message to send to the {@link OnReceiveListener}s.
     */
    protected void notifyListenersOnReceiveError(ErrorParcel error) {
        Iterator<OnReceiveListener> iter = myOnReceiveListeners.iterator();
        while (iter.hasNext())
            iter.next().onReceiveError(error);
    }
    
    // ----- Follows are methods to be used by helpers to enqueue commands to the Getter's internal queue -----
    
    /**
     * Allows one to enqueue messages to the {@link Getter} directly. This method is reserved for use by the underlying
     * {@link #myCommunicationHelper}'s exclusive use, because it only allows the following messages to be passed in:
     * <ul>
     * <li>{@link #ERROR}</li>
     * <li>{@link #SUCCESS}</li>
     * </ul>
     * All other messages are discarded and ignored.
     */
    protected void enqueueMessageInternal(Message msg) {
        // Anything other than ERROR or SUCCESS is logged and then dropped.
        Log.d("HttpGetter", "In Getter#enqueueMessageInternal(" + msg.getIdentity() + ")");
        if (msg.equals(ERROR) || msg.equals(SUCCESS))
            super.enqueueMessage(msg);
    }
}
