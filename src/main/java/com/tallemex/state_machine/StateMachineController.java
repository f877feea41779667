package com.tallemex.state_machine;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Abstract class providing pass-through methods to the {@link StateMachineModel} as well as mechanisms
 * for receiving and dispatching events ({@link Message}s and {@link StateVisitor}s).  Application logic
 * should be implemented in a subclass of <tt>StateMachineController</tt>, which implements
 * {@link ManageableRunnable} in order to be run in its own thread.  This allows the state machine
 * to operate independently of the application logic.
 *
 */
public abstract class StateMachineController extends StateVisitor implements StateObserver, ManageableRunnable {
	
	/** The state machine */
	protected StateMachineModel stateMachine;
	/** The queue of messages to handle */
	protected BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>();
	
    /**
     * This method adds an observer to ALL the states.
     * 
     * @param stateObserver observer to add
     */
    public void addStateObserver(StateObserver stateObserver) {
        // These pass-through methods dereference stateMachine, so a subclass must assign it before
        // any of them is called.
        stateMachine.addStateObserver(stateObserver);
    }

    /**
     * This method adds an observer to one particular state only
     * 
     * @param stateObserver observer to add
     * @param whichState
     */
    public void addStateObserver(StateObserver stateObserver, Object whichState) {
        stateMachine.addStateObserver(stateObserver, whichState);
    }

    /**
     * This method removes an observer from all states
     * 
     * @param stateObserver observer to remove
     */
    public void removeStateObserver(StateObserver stateObserver) {
        stateMachine.removeStateObserver(stateObserver);
    }

    /**
     * This method removes an observer from one particular state
     * 
     * @param stateObserver observer to remove
     * @param whichState
     */
    public void removeStateObserver(StateObserver stateObserver, Object whichState) {
        stateMachine.removeStateObserver(stateObserver, whichState);
    }

    /**
     * This method gets the current state (based on its identity),.
     * 
     * @return identity of the current state
     */	
	public Object getState() {
		// Returns the current state's identity, not the State object.
		return stateMachine.getCurrentState();
	}
	
	/**
	 * Enqueues a message for processing by the state machine
	 * 
	 * @param m the message to enqueue
	 */
	public void enqueueMessage(final Message m) {
		// With the default unbounded LinkedBlockingQueue, offer always succeeds for a non-null
		// message and throws NullPointerException for null.
		this.messageQueue.offer(m);
	}
	
}
