package com.galnotra.sdk.common.util;

public final class ParamsUtils {
    private ParamsUtils() {
    }

    /** The integer in the string; 0 when null or not an integer. */
    public static int safeParseInteger(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
