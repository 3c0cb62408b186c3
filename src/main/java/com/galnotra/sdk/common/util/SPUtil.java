/*
 * One static helper saves a single boolean flag, and SDKConfig.context must be set before it is
 * called.
 */
package com.galnotra.sdk.common.util;

import android.content.Context;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.common.constant.Constants;

/**
 * Writes to the SDK's default preferences file.
 */
public final class SPUtil {
    private SPUtil() {
    }

    public static void put(String key, boolean value) {
        // apply() updates the in-memory copy at once and writes the file in the background.
        SDKConfig.context.getSharedPreferences(Constants.SPConstants.SP_NAME_DEFAULT, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }
}
