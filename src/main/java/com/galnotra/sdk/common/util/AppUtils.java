package com.galnotra.sdk.common.util;

import android.content.Context;

import com.galnotra.sdk.base.config.AndroidResConfig;

public final class AppUtils {
    private AppUtils() {
    }

    /** The SDK version name (resource lilith_sdk_version_name); "" when absent. */
    public static String getSDKVersionName(Context context) {
        return AndroidResConfig.getConfigValue(context, "lilith_sdk_version_name", String.class, "");
    }

    /** The GPU renderer name; "" when it cannot be read. */
    public static String getGPUInfo() {
        return DeviceUtils.getGPUInfo();
    }
}
