package com.galnotra.sdk.special.uiless;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.config.SDKConfig;

/**
 * The UI-less flavour of the SDK: the SDK shows no dialogs of its own (e.g. no re-login dialog
 * on an invalid token); the game drives every screen.
 */
public class LilithUILess extends LilithSDK {
    public LilithUILess() {
        SDKConfig.INSTANCE.setWithoutUI(true);
    }
}
