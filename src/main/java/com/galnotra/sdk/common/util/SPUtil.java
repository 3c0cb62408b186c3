package com.galnotra.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.common.constant.Constants;

/**
 * Writes to the SDK's default preferences file.
 */
public final class SPUtil {
    private SPUtil() {
    }

    /** Stores the value under its own type; other types are stored as their string. */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = SDKConfig.context
                .getSharedPreferences(Constants.SPConstants.SP_NAME_DEFAULT, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
