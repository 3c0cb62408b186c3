package com.galnotra.sdk.common.constant;

/**
 * Where the SDK runs. Every area but the domestic one counts as foreign.
 */
public enum AreaCodeType {
    TYPE_DOMESTIC,
    TYPE_ABROAD,
    TYPE_VIETNAM
}
