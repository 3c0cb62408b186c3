package com.galnotra.sdk.base.observer;

import com.galnotra.sdk.common.util.LLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered observer list: the internal one (protocol results, activity lifecycle) and the
 * public one (SDK events for the host). Observers are called on the notifying thread in priority
 * order (higher first; equal priorities in the order they were added). An observer may remove
 * itself or others while being notified.
 */
public class Observables {
    private static final Observables INTERNAL = new Observables();
    private static final Observables PUBLIC = new Observables();

    private static final class Entry {
        final BaseObserver observer;
        final int priority;

        Entry(BaseObserver observer, int priority) {
            this.observer = observer;
            this.priority = priority;
        }
    }

    private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();

    public static Observables getInternal() {
        return INTERNAL;
    }

    public static Observables getPublic() {
        return PUBLIC;
    }

    public void addObserver(BaseObserver observer) {
        addObserver(observer, 0);
    }

    /** Adding an observer already present does nothing. */
    public synchronized void addObserver(BaseObserver observer, int priority) {
        int at = entries.size();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.observer == observer) {
                return;
            }
            if (at == entries.size() && e.priority < priority) {
                at = i;
            }
        }
        entries.add(at, new Entry(observer, priority));
    }

    public synchronized void deleteObserver(BaseObserver observer) {
        entries.removeIf(e -> e.observer == observer);
    }

    /**
     * Calls every observer still registered; one observer throwing does not stop the others.
     */
    public void notifyCmd(int cmd, Object... args) {
        for (Entry e : entries) {
            if (!entries.contains(e)) {
                continue;
            }
            try {
                e.observer.onUpdate(cmd, args);
            } catch (RuntimeException ex) {
                LLog.re("Observables", "observer failed on cmd " + cmd, ex);
            }
        }
    }
}
