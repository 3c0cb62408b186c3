/*
 * Gives access to the key-value store that holds the user-agreement answers under one fixed name.
 */
package com.galnotra.sdk.compliance.useragreement.internal;

import android.content.Context;

import com.galnotra.sdk.common.util.KVStorage;

/**
 * Storage of the user-agreement answers.
 */
public final class LSdkUserAgreement {
    private static final String STORAGE_NAME = "lilith_sdk_user_agreement";

    private LSdkUserAgreement() {
    }

    /**
     * A new KVStorage is created on every call; none is cached here.
     */
    public static KVStorage getStorage(Context context) {
        return new KVStorage(context, STORAGE_NAME);
    }
}
