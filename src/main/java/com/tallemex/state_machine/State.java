package com.tallemex.state_machine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Equality and hashing use the identity only; transitions and observers are ignored.
 */
public class State implements Cloneable, Visitable {

    /** 
     * The identify used to perform reverse lookups.  Must have well defined equals() and hashCode() methods.
     */
    private final Object myIdentity;

    /**
     * Collection of observers attached to this state
     */
    protected final Collection<StateObserver> observers;

    /**
     * Mapping of known transitions from this state.  Can have 0 or more.
     */
    protected final Map<Message, State> transitions;

    /**
     * Empty constructor not allowed!
     * 
     * @throws RuntimeException
     */
    @SuppressWarnings("unused")
    private State() {
        // The private constructor throws even if reached through reflection.
        throw new RuntimeException("The null constructor: State() is invalid!");
    }

    /**
     * Constructs a <tt>State</tt> with the provided identity and transitions.  Two States are considered identical if 
     * their identity objects are ".equals()" This identity must have well defined "hashCode()" and "equals()" methods.
     * 
     * @param identity Identity object of the state
     * @param transitionsMap Transition mapping of the State
     * @throws NullPointerException if the underlying identity is null
     * @throws NullPointerException if the underlying transitions is null
     */
    public State(Object identity, Map<Message, State> transitionsMap) {
        if (identity == null) {
            throw new NullPointerException("Can't construct a State with a null identity!");
        }
        if (transitionsMap == null) {
            throw new NullPointerException("Can't construct a State with a null transitionsMap!");
        }

        myIdentity = identity;
        // A set here, but the copy constructor uses a list, so a copied state can hold duplicate
        // observers.
        observers = new CopyOnWriteArraySet<StateObserver>();
        // The map is used as given, not copied, so later changes by the caller change this state's
        // transitions.
        transitions = transitionsMap;
    }

    /**
     * Copy constructor
     * 
     * @param toCopy State to copy
     * @throws RuntimeException if the underlying State is null
     */
    public State(State toCopy) {
        if (toCopy == null) {
            throw new RuntimeException("Can't copy a null State!");
        }
        myIdentity = toCopy.myIdentity;
        // Copies into a list, which allows duplicates, unlike the set in the main constructor.
        observers = new CopyOnWriteArrayList<StateObserver>(toCopy.observers);
        transitions = new HashMap<Message, State>(toCopy.transitions);
    }

    /**
     * Returns the Identity object for the State.
     * 
     * @return State identity
     */
    public Object getIdentity() {
        return myIdentity;
    }

    /**
     * Simulates a transition to the state after sending a message.  Does not actually perform the actual transition, just returns
     * the new state.
     * 
     * @param message Message used to transition.
     * @return State reached via the message
     */
    public State whatIf(Message message) {
        // Returns null when no transition exists; no observer is notified.
        return transitions.get(message);
    }

    /**
     * Attempts to make a transition to the next State via the provided message.  If there is a known state transition via the 
     * provided message, that State is returned.  If there is a no known transition via that message, null is returned.
     * 
     * @param message Message to attempt to transition State with
     * @return If there is a known transition with the message, that State is returned.  Null is returned if there is no known transition
     * via that message
     */
    public State transition(Message message) {
        State state = null;

        if (!transitions.containsKey(message)) {
            notifyObserversOnNoTransition(message);
        } else {
            // Observers run before the state is returned; StateMachineModel, registered as an
            // observer, moves its current state during this call.
            notifyObserversOnTransition(message, transitions.get(message));
            state = transitions.get(message);
        }
        return state;
    }

    /**
     * Registers an observer in the observers collection
     * 
     * @param o Observer to be added
     */
    public void registerObserver(StateObserver o) {
        observers.add(o);
    }

    /**
     * Removes an observer from the observers collection <b>ALL COPIES</b>
     * 
     * @param o Observer to be deleted
     */
    public void removeObserver(StateObserver o) {
        // Loops because a copied state keeps observers in a list that may hold the same observer
        // more than once.
        while (observers.contains(o)) {
            observers.remove(o);
        }
    }

    /**
     * Allows a visitor to perform some operation on this object.
     * 
     * @param visitor visitor object
     */
    @Override
    public void accept(StateVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Called when this State detects a message on which it has a
     * transition. The observer should be notified with the message
     * and the destination state.
     *
     * @param message the Message on which this State transitions
     * @param endState the State to which this State transitions
     */
    protected void notifyObserversOnTransition(Message message,
            State endState) {
        for (StateObserver observer : observers) {
            // Observers receive identities, not State objects.
            observer.onTransition(this.myIdentity, message, endState.myIdentity);
        }
    }

    /**
     * Called when this State detects a message on which it has no
     * transition. The observer should be notified of the message on
     * which we tried to transition.
     *
     * @param message the Message on which this State tried to transition
     */
    protected void notifyObserversOnNoTransition(Message message) {
        for (StateObserver observer : observers) {
            observer.onNoTransition(this.myIdentity, message);
        }
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other != null) {
            if (other == this) {
                result = true;
            } else {
                if (other instanceof State) {
                    result = myIdentity.equals(((State) other).myIdentity);
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return myIdentity.hashCode();
    }

    /**
     * Clones this object, copying its transitions map, and returns the clone.
     *
     * @return clone of this object
     */
    @Override
    public Object clone() {
        // Copies the transitions map but starts with no observers, unlike the copy constructor.
        return new State(myIdentity, new HashMap<Message, State>(transitions));
    }

}
