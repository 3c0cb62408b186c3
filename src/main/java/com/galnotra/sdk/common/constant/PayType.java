package com.galnotra.sdk.common.constant;

/**
 * The payment channel of a pay result (extra "pay_type" of the type-5 broadcast and the last
 * argument of SDKObserver.onPayFinish).
 */
public enum PayType {
    TYPE_GOOGLE
}
