package com.galnotra.sdk.base.manager;

/**
 * A component reached by number through {@link ManagerCenter}; its calls are named.
 */
public abstract class BaseManager {
    /** Runs the named call; callbacks come as arguments. */
    public abstract Object invoke(String method, Object... args);
}
