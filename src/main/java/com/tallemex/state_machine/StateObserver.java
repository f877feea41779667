package com.tallemex.state_machine;

/**
 * Defines the methods implemented by objects which observe states,
 * usually the {@link StateMachineModel}.
 * 
 */
public interface StateObserver {

	/**
	 * Called if a transition from the current state of the the specified state machine occurs
	 * 
	 * @param source the object to which this method is responding
	 * @param message the Message which triggered the transition
	 * @param dest the destination of the state machine after the transition
	 */
	public void onTransition(Object source, Message message, Object dest);

    /**
     * Called if no transition from the specified state machine's current
     * state occurs with the provided Message.
     *
     * @param source the object to which this method is responding
     * @param message the Message on which no transition is attempted
     */
    public void onNoTransition(Object source, Message message);
    
}
