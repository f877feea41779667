package com.elvero.lib.v2.util;

import java.util.ArrayList;

/**
 * Runs queued connections, each on its own thread, with at most MAX_CONNECTIONS running at once.
 * A connection must report didComplete when it ends, or its slot is never freed.
 */
public class ConnectionManager {

    private static final int MAX_CONNECTIONS = 5;

    private static ConnectionManager instance;

    private final ArrayList<Runnable> active = new ArrayList<Runnable>();
    private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Connections start in the order they were pushed.
     */
    public synchronized void push(Runnable runnable) {
        queue.add(runnable);
        if (active.size() < MAX_CONNECTIONS) {
            startNext();
        }
    }

    /**
     * Frees the slot of a finished connection and starts the next one waiting.
     */
    public synchronized void didComplete(Runnable runnable) {
        active.remove(runnable);
        startNext();
    }

    private void startNext() {
        if (!queue.isEmpty()) {
            Runnable next = queue.remove(0);
            active.add(next);
            Thread thread = new Thread(next, "ElveRo connection");
            thread.start();
        }
    }
}
