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
     * @param type String, Boolean, Integer, String[] or int[]
     * @return the resource value, or defaultValue when the context is null, the resource is
     * missing or has another type
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConfigValue(Context context, String key, Class<T> type, T defaultValue) {
        if (context == null || key == null || type == null) {
            return defaultValue;
        }
        try {
            Resources res = context.getResources();
            String pkg = context.getPackageName();
            if (type == String.class) {
                int id = res.getIdentifier(key, "string", pkg);
                return id == 0 ? defaultValue : (T) res.getString(id);
            } else if (type == Boolean.class) {
                int id = res.getIdentifier(key, "bool", pkg);
                return id == 0 ? defaultValue : (T) Boolean.valueOf(res.getBoolean(id));
            } else if (type == Integer.class) {
                int id = res.getIdentifier(key, "integer", pkg);
                return id == 0 ? defaultValue : (T) Integer.valueOf(res.getInteger(id));
            } else if (type == String[].class) {
                int id = res.getIdentifier(key, "array", pkg);
                return id == 0 ? defaultValue : (T) res.getStringArray(id);
            } else if (type == int[].class) {
                int id = res.getIdentifier(key, "array", pkg);
                return id == 0 ? defaultValue : (T) res.getIntArray(id);
            }
        } catch (Exception ignored) {
            // a missing or mistyped resource gives the default
        }
        return defaultValue;
    }
}
