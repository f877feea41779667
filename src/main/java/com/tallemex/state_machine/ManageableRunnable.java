package com.tallemex.state_machine;

/**
 * ManageableRunnable extends the functionality obtained by implementing {@link Runnable}.
 * <tt>ManageableRunnable</tt> provides convenient mechanisms for managing objects which implement
 * it.
 * 
 */
public interface ManageableRunnable extends Runnable {

	/**
	 * Returns true if the ManageableRunnable is in a running state. It's considered running if it's
	 * <tt>run</tt> method is being executed, even if it's blocked waiting for something, such as a
	 * lock or monitor.
	 */
    public boolean isRunning();

    /**
     * Tells the ManageableRunnable to stop executing, even if it is blocked waiting for something,
     * such as a lock or monitor. <tt>stop</tt> is "sticky" in that once a ManageableRunnable is
     * stopped, it stays stopped. You must not call <tt>stop</tt> on a ManageableRunnable that has
     * been stopped, and if you want a stopped ManageableRunnable to continue running, instantiate a
     * new ManageableRunnable.
     */
    public void stop();
    
    /**
     * Tells the ManageableRunnable to start executing its <tt>run</tt> method. If the
     * ManageableRunnable is just paused, calling <tt>start</tt> will unpause it. You <b>must not</b>
     * call <tt>start</tt> on a ManageableRunnable that has just been stopped!
     */
    public void start();
    
    /**
     * Tells the ManageableRunnable to pause execution of that thread, even if it is blocked waiting
     * for something, such as a lock or monitor. Implementations of this function <b>must</b> keep
     * track of the threads that call this method, such that a call to <tt>start</tt> can resume
     * execution of the <tt>run</tt> method.
     */
    public void pause();

}
