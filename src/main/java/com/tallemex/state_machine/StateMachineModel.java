package com.tallemex.state_machine;

import java.util.Collection;
import java.util.Iterator;

/**
 * Models a state machine as a collection of {@link State}s and their associated transitions.
 * 
 */
public class StateMachineModel implements StateObserver, Visitable {
	
	protected State currentState;
	protected Collection<State> stateList;

	/** 
	 * Constructs a StateMachineModel
	 * @param stateList the initial State list and their observers
	 */
	public StateMachineModel(State initialState,
			Collection<State> stateList) {
		// The list is kept, not copied. The model observes every state so that a transition on the
		// current state updates currentState.
		this.currentState = initialState;
		this.stateList = stateList;

		Iterator<State> iter = this.stateList.iterator();
		while (iter.hasNext()) {
			iter.next().registerObserver(this);
		}
	}

	/**
	 * This method gets the current state (based on its identity),.
	 * 
	 * @return identity of the current state
	 */
	public Object getCurrentState() {
		return currentState.getIdentity();
	}

	/**
	 * This method sends an incoming message to the current state (which checks if it has an appropriate
	 * transitions, If the current state has an appropriate transition, the transition is made to 
	 * the next state (also notifying any observers).
	 * 
	 */
	public void sendMessage(Message m) {
		// The returned state is ignored; currentState changes only through the onTransition
		// callback, and an unknown message leaves it unchanged.
		currentState.transition(m);
	}

    /**
     * This method adds an observer to ALL the states.
     * 
     * @param stateObserver observer to add
     */
    public void addStateObserver(StateObserver stateObserver) {
		Iterator<State> iter = stateList.iterator();
		while (iter.hasNext()) {
			iter.next().registerObserver(stateObserver);
		}
	}

    /**
     * This method adds an observer to one particular state only.
     * 
     * @param stateObserver observer to add
     * @param whichState
     */
    public void addStateObserver(StateObserver stateObserver, Object whichState) {
		Iterator<State> iter = stateList.iterator();
		while (iter.hasNext()) {
			State curr = iter.next();
			// whichState may be a State with an equal identity or the identity object itself.
			if (curr.equals(whichState) || curr.getIdentity().equals(whichState)) {
				curr.registerObserver(stateObserver);
                // Only the first matching state is changed.
                break;
            }
		}
	}

    /**
     * This method removes an observer from all states.
     * 
     * @param stateObserver observer to remove
     */
    public void removeStateObserver(StateObserver stateObserver) {
		Iterator<State> iter = stateList.iterator();
		while (iter.hasNext()) {
			iter.next().removeObserver(stateObserver);
		}
	}

    /**
     * This method removes an observer from one particular state.
     * 
     * @param stateObserver observer to remove
     * @param whichState
     */
    public void removeStateObserver(StateObserver stateObserver, Object whichState) {
		Iterator<State> iter = stateList.iterator();
		while (iter.hasNext()) {
			State curr = iter.next();
			if (curr.equals(whichState) || curr.getIdentity().equals(whichState)) {
				curr.removeObserver(stateObserver);
                break;
            }
		}
	}

    /**
     * Called if any state receives an onTransition call.  Handles the actual
     * state transition.
     *
     * @param source the state that called this method
     * @param message the Message on which we transitioned
     * @param dest the State to which we transitioned
     */
    @Override
    public void onTransition(Object source, Message message, Object dest) {
    	boolean transitioned = false;

		Iterator<State> iter = stateList.iterator();
		while (iter.hasNext() && !transitioned) {
			State temp = iter.next();
			// The first state whose identity equals dest becomes current.
			if (temp.getIdentity().equals(dest)) {
				currentState = temp;
				transitioned = true;
			}
		}
		if (!transitioned) {
			// If dest is not in stateList, the exception leaves currentState unchanged.
			throw new IllegalStateException("State machine transitioned to a state it does not contain!");
		}
	}

	/**
	 * Called if any state receives an onNoTransition call.  Does nothing.
	 * 
     * @param source the state that called this method
     * @param message the Message on which we tried to transitioned
	 */
	@Override
	public void onNoTransition(Object source, Message message) {
		// We do nothing when we have reached a state and there is no transition for this message
	}

    /**
     * Allows a visitor to perform some operation on all visitable children
     * of this object.
     * 
     * @param visitor the visitor
     */
    @Override
	public void accept(StateVisitor visitor) {
		// Visits each state in the list, not the model itself.
		Iterator<State> iter = stateList.iterator();
		while (iter.hasNext()) {
			iter.next().accept(visitor);
		}
	}

}
