package com.galnotra.sdk.check.lib.common;

/**
 * Entry of the native check library "check". RiskChecker calls it only when that library loaded.
 */
public class NDKUtil {
    public static native int CK();
}
