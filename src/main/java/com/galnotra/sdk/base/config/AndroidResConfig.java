package com.galnotra.sdk.base.config;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the build-time SDK settings: Android resources named {@code lilith_sdk_*} in the app's
 * package (res/values/lilith_sdk_config.xml).
 */
public final class AndroidResConfig {
    private AndroidResConfig() {
    }

    /**
     * @param type String, Boolean, Integer, String[] or int[] (any other type reads an int array)
     * @return the resource value, or defaultValue when the context is null, the resource is
     * missing or has another type
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConfigValue(Context context, String key, Class<T> type, T defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            Resources res = context.getResources();
            String resType = type == String.class ? "string" : type == Boolean.class ? "bool"
                    : type == Integer.class ? "integer" : "array";
            int id = res.getIdentifier(key, resType, context.getPackageName());
            if (id != 0) {
                return (T) (type == String.class ? res.getString(id) : type == Boolean.class ? res.getBoolean(id)
                        : type == Integer.class ? res.getInteger(id)
                        : type == String[].class ? res.getStringArray(id) : res.getIntArray(id));
            }
        } catch (Exception ignored) {
            // a missing or mistyped resource gives the default
        }
        return defaultValue;
    }
}
