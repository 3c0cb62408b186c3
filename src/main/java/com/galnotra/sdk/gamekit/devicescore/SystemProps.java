/*
 * Reads Android system properties by key through reflection, since the platform class is hidden
 * API. get does the lookup, and each named getter reads one fixed key through it, so callers never
 * receive null or an exception.
 */
package com.galnotra.sdk.gamekit.devicescore;

import java.lang.reflect.Method;

/**
 * Read-only access to Android system properties (android.os.SystemProperties is hidden API).
 * Every getter gives "" when the property is unset or cannot be read.
 */
public final class SystemProps {

    private SystemProps() {
    }

    /**
     * Looks up the class and method again on every call and passes "" as the default; any
     * Throwable, from a missing class to a failing invoke, also yields "", so an unset property
     * and an unreadable one look the same.
     */
    public static String get(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getBoardPlatform() {
        return get("ro.board.platform");
    }

    public static String getBootHardware() {
        return get("ro.boot.hardware");
    }

    public static String getSocModel() {
        return get("ro.soc.model");
    }

    public static String getChipName() {
        return get("ro.hardware.chipname");
    }

    public static String getCyHardware() {
        return get("ro.cy.hardware");
    }

    public static String getBootHardwarePlatform() {
        return get("ro.boot.hardware.platform");
    }

    public static String getVendorModel() {
        return get("ro.product.vendor.model");
    }

    public static String getMediaTekPlatform() {
        return get("ro.mediatek.platform");
    }

    public static String getVendorMediaTekPlatform() {
        return get("ro.vendor.mediatek.platform");
    }

    public static String getProductModel() {
        return get("ro.product.model");
    }
}
