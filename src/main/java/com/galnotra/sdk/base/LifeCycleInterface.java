package com.galnotra.sdk.base;

/**
 * Creation and destruction hooks of an SDK component.
 */
public interface LifeCycleInterface {
    void onCreate();

    void onDestroy();
}
