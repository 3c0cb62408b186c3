/*
 * Records, per agreement id, whether the user accepted, the accepted version, when it was saved
 * and the SDK version name, as four suffixed keys in a KVStorage. setUserAccepted writes all four
 * keys together, didUserAccept reads back the flag and version, and the two hasAny checks scan
 * every stored entry.
 */
package com.galnotra.sdk.compliance.useragreement.internal

import android.content.Context
import com.galnotra.sdk.base.config.AndroidResConfig
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.KVStorage

internal object UserAgreementStateStore {
    private val context: Context get() = SDKConfig.context
    private const val SUFFIX_TIMESTAMP = ".timestamp"
    private const val SUFFIX_VERSION = ".version"
    private const val SUFFIX_ACCEPT = ".accept"
    private const val SUFFIX_SDK_VERSION = ".sdk_version"
    /**
     * Lazy, so the storage is first obtained on the first call, which needs SDKConfig.context to
     * be set by then.
     */
    private val storage: KVStorage by lazy {
        LSdkUserAgreement.getStorage(context)
    }

    fun hasAnyRecord(): Boolean {
        return storage.all.isNotEmpty()
    }

    fun hasAnyAcceptRecord(): Boolean {
        // Only keys ending in ".accept" whose value is Boolean true count; a stored false or a
        // non-accept key is ignored.
        return storage.all.any {
            it.key.endsWith(SUFFIX_ACCEPT) && it.value == true
        }
    }

    /**
     * True only if the flag is set and the stored version is at least the asked one: stored 3
     * passes for 2 or 3 but fails for 4. With no record the version defaults to Long.MIN_VALUE, so
     * the result is false.
     */
    fun didUserAccept(id: String, version: Long): Boolean {
        val acceptedVersion = storage.getLong("$id$SUFFIX_VERSION", Long.MIN_VALUE)
        val isAccepted = storage.getBoolean("$id$SUFFIX_ACCEPT", false)
        return acceptedVersion >= version && isAccepted
    }

    fun setUserAccepted(id: String, version: Long, accepted: Boolean) {
        // All four keys go into one editor and one synchronous commit.
        storage.edit()
            .putBoolean("$id$SUFFIX_ACCEPT", accepted)
            .putLong("$id$SUFFIX_VERSION", version)
            .putLong("$id$SUFFIX_TIMESTAMP", System.currentTimeMillis())
            .putString("$id$SUFFIX_SDK_VERSION", AndroidResConfig.getConfigValue(SDKConfig.context, "lilith_sdk_version_name", String::class.java, null))
            .commit()
    }
}
