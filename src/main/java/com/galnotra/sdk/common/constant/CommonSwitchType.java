package com.galnotra.sdk.common.constant;

/**
 * Switches of the SDK configuration. The key names the resource {@code lilith_sdk_switcher_<key>}
 * and the entry of the environment config's {@code switches} object.
 */
public enum CommonSwitchType {
    TYPE_IS_VIETNAM("is_vietnam"),
    TYPE_SHOW_SCAN("show_scan");

    private final String key;

    CommonSwitchType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
