/*
 * Process-wide publish/subscribe hub. Screens register Listener objects, and notifyListeners
 * offers each event to them in list order until one of them returns true. The listener list is
 * guarded by the instance lock. An exception thrown by one listener is logged, and the next
 * listener is still tried.
 */
package com.lantatra.ncccmpos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class ActivityEventBus {
    public static interface Listener {
        public boolean onEvent(int screenId, Class fragmentClass, int eventCode, Object data);
    }

    private static ActivityEventBus instance = null;
    private ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * Created lazily on first use, under the class lock.
     */
    public static synchronized ActivityEventBus getInstance() {
        if (instance == null) {
            instance = new ActivityEventBus();
        }

        return instance;
    }

    public void notifyListeners(int screenId, Class fragmentClass, int eventCode, Object data) {
        // A copy, taken under the lock: screens called from another thread add and remove
        // listeners meanwhile.
        ArrayList<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener l : copy) {
            try {
                boolean done = l.onEvent(screenId, fragmentClass, eventCode, data);
                if (done) {
                    break;
                }
            } catch (Exception e) {
                Helper.logDebug(e);
            }
        }
    }

    public synchronized void addListener(Listener listener) {
        // A fresh list iterator sits before index 0, so add inserts there and the newest listener
        // is offered each event first.
        ListIterator<Listener> iterator = listeners.listIterator();
        iterator.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        // Removes every entry equal to the listener, so a listener added twice is removed
        // completely.
        for (Iterator<Listener> iterator = listeners.iterator() ; iterator.hasNext();) {
            Listener l = iterator.next();
            if (l.equals(listener)) {
                iterator.remove();
            }
        }
    }
}
