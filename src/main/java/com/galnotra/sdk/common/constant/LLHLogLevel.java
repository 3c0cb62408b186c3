package com.galnotra.sdk.common.constant;

/**
 * Log levels in the order of android.util.Log priorities, so they compare with int levels.
 */
public enum LLHLogLevel {
    VERBOSE(2),
    ERROR(6);

    private final int priority;

    LLHLogLevel(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
