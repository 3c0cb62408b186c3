package com.galnotra.sdk.common.callback;

/**
 * Result of LilithSDK.initSDKConfig, delivered on the UI thread.
 */
public interface ParkInitCallback {
    void initSuccess();

    void initFail(String error);
}
