package com.tallemex.state_machine;

/**
 * Equality and hashing go by identity alone, so messages with equal identities are interchangeable
 * as transition-map keys.
 */
public class Message implements Cloneable, Visitable {

    /** 
     * The identify used to perform reverse lookups.  Must have well defined equals() and hashCode() methods.
     */
    private final Object myIdentity;

    /**
     * Constructs a <tt>Message</tt> with the provided identity.  Two Messages are considered identical if their
     * identity objects are ".equals()" This identity must have well defined "hashCode()" and "equals()" methods.
     * 
     * @param identity Identity object of the message.
     * @throws NullPointerException if the underlying identity is null
     */
    public Message(Object identity) {
        if (identity == null) {
            throw new NullPointerException("Can't construct a Message with a null identity!");
        }

        myIdentity = identity;
    }

    /**
     * Copy constructor
     * 
     * @param toCopy Message to copy
     * @throws NullPointerException if the underlying Message is null
     */
    public Message(Message toCopy) {
        if (toCopy == null) {
            throw new NullPointerException("Can't copy a null Message!");
        }

        // Shares the same identity object rather than copying it.
        myIdentity = toCopy.myIdentity;
    }

    /**
     * Returns the identity object for this Message.
     * 
     * @return Identity object for this message.
     */
    public Object getIdentity() {
        return myIdentity;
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

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other != null) {
            if (other == this) {
                result = true;
            } else {
                if (other instanceof Message) {
                    // Any Message subclass with an equal identity compares equal.
                    result = myIdentity.equals(((Message) other).myIdentity);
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
     * Clones this object and returns the clone.
     *
     * @return clone of this object
     */
    @Override
    public Object clone() {
        // Builds a new Message from the identity instead of calling super.clone, so a subclass
        // clones to a plain Message.
        return new Message(myIdentity);
    }

}
