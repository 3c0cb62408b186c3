package com.galnotra.sdk.common.constant;

public enum PublisherType {
    TYPE_LILITH,
    TYPE_FARLIGHT
}
