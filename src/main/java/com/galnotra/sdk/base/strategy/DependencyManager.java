/*
 * Singleton that tells whether a common switch is valid by passing the type straight to
 * CommonSwitchManager, adding no state or logic of its own.
 */
package com.galnotra.sdk.base.strategy;

import com.galnotra.sdk.base.config.CommonSwitchManager;
import com.galnotra.sdk.common.constant.CommonSwitchType;

public class DependencyManager {
    private static final DependencyManager INSTANCE = new DependencyManager();

    private DependencyManager() {
    }

    public static DependencyManager getInstance() {
        return INSTANCE;
    }

    public boolean commonSwitchValid(CommonSwitchType type) {
        return CommonSwitchManager.commonSwitchValid(type);
    }
}
