package com.tallemex.state_machine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Visitor pattern for performing operations on Visitable objects
 * 
 */
public abstract class StateVisitor {

    /**
     * Looks for an appropriate <tt>visit()</tt> method such that
     * <pre>
     * 	visit(Visitable actualObject) --> actualMethod()
     * </pre>
     * 
     * @param target the object to be visited
     */
    @SuppressWarnings("unchecked")
	public void visit(Visitable target) {
        Class<? extends StateVisitor> myClass = getClass();
        Class<? extends Visitable> targetClass = target.getClass();
        
        Class[] args = new Class[]{targetClass};
        
        Method method;
        
        try {
            // getMethod finds only public methods whose parameter type is exactly the runtime
            // class. A visit(Message) overload is found for a Message, but not for a subclass of
            // Message, which falls to defaultVisit.
            method = myClass.getMethod("visit", args);
        } catch (NoSuchMethodException e) {
            defaultVisit(target);
            return;
        }

        try {
            method.setAccessible(true);
            method.invoke(this, target);
        } catch (IllegalAccessException e) {
            defaultVisit(target);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the specific visit method is passed on to the caller.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalArgumentException e) {
            defaultVisit(target);
        }
    }

    /**
     * Adds default visit logic, which can be overridden by implementing
     * <pre>
     * 	visit(SpecificClass specificObject) via generics
     * </pre>
     * 
     * @param target the object to be visited
     */
    abstract public void defaultVisit(Visitable target);
    
}
