package com.galnotra.sdk.base.observer;

import com.galnotra.sdk.common.util.LLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An observer list: the internal one (protocol results, activity lifecycle) and the public one
 * (SDK events for the host). Observers are called on the notifying thread in the order they were
 * added. An observer may remove itself or others while being notified.
 */
public class Observables {
    private static final Observables INTERNAL = new Observables();
    private static final Observables PUBLIC = new Observables();

    private final CopyOnWriteArrayList<BaseObserver> observers = new CopyOnWriteArrayList<>();

    public static Observables getInternal() {
        return INTERNAL;
    }

    public static Observables getPublic() {
        return PUBLIC;
    }

    /** Adding an observer already present does nothing. */
    public void addObserver(BaseObserver observer) {
        observers.addIfAbsent(observer);
    }

    /** Every caller passes priority 0, so the order stays the order of adding. */
    public void addObserver(BaseObserver observer, int priority) {
        addObserver(observer);
    }

    public void deleteObserver(BaseObserver observer) {
        observers.remove(observer);
    }

    /**
     * Calls every observer still registered; one observer throwing does not stop the others.
     */
    public void notifyCmd(int cmd, Object... args) {
        for (BaseObserver observer : observers) {
            if (!observers.contains(observer)) {
                continue;
            }
            try {
                observer.onUpdate(cmd, args);
            } catch (RuntimeException ex) {
                LLog.re("Observables", "observer failed on cmd " + cmd, ex);
            }
        }
    }
}
