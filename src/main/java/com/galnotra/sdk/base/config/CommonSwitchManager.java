package com.galnotra.sdk.base.config;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.CommonSwitchType;

public final class CommonSwitchManager {
    private CommonSwitchManager() {
    }

    /** Whether the switch is on in the loaded configuration (the environment config wins). */
    public static boolean commonSwitchValid(CommonSwitchType type) {
        return type != null && SDKRuntime.getInstance().getConfigParamsInfo().isSwitchOn(type.getKey());
    }
}
