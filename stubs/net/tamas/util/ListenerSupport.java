// Stand-in for net.tamas.util.ListenerSupport, a small outside utility not served by any
// repository: a list of listeners that event threads iterate while others add to it.
package net.tamas.util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerSupport<T> implements Iterable<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    public ListenerSupport() {
    }

    public void add(T listener) {
        listeners.add(listener);
    }

    /**
     * Iterates a snapshot: listeners added meanwhile are not seen by this iteration.
     */
    @Override
    public Iterator<T> iterator() {
        return listeners.iterator();
    }
}
