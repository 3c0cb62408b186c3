package com.galnotra.sdk.base.observer;

/**
 * An observer of {@link Observables}. Subclasses pick their cmds in {@link #onUpdate}.
 */
public abstract class BaseObserver {

    /** Called for every cmd notified on the Observables the observer was added to. */
    protected void onUpdate(int cmd, Object... args) {
    }
}
