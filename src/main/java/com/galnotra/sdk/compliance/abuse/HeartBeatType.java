package com.galnotra.sdk.compliance.abuse;

/**
 * What a heartbeat answer says about the player's play time.
 */
public enum HeartBeatType {
    TYPE_AGE_LIMIT,
    TYPE_CHILDREN_FORBIDDEN,
    TYPE_CHILDREN_TIMEOUT,
    TYPE_GUEST_TIMEOUT,
    TYPE_NORMAL
}
