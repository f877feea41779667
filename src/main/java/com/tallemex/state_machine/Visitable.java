package com.tallemex.state_machine;

/**
 * Defines the single method required to allow visitors to visit an object.  Objects
 * should implement this method via:
 * 
 * <pre>
 *     public void accept(StateVisitor visitor) {
 *         visitor.visit(this);
 *     }
 * </pre>
 * 
 * @see StateVisitor
 *
 */
public interface Visitable {
	
	/**
	 * Accepts a visitor so that a visitor's <tt>defaultVisit(Visitable)</tt> 
	 * method can be called on this object.
	 * 
	 * @param visitor
	 */
	public void accept(final StateVisitor visitor);
	
}
