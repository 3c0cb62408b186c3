/*
 * Stores the remembered accounts as one JSON array string in private SharedPreferences. Every list
 * change loads the whole list, edits it and writes it back under a lock, so the order of the list
 * doubles as recency. Reads return fresh copies parsed from storage.
 */
package com.galnotra.sdk.base.autologin

import android.content.Context
import android.content.SharedPreferences
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The remembered accounts (oldest first, one per uid) and the "auto login enabled" flag, kept in
 * SharedPreferences so they survive a restart.
 */
object AutoLoginUtil {
    private const val TAG = "AutoLoginUtil"
    private const val SP_NAME = "lilith_sdk_auto_login"
    private const val KEY_USERS = "auto_login_users"
    private const val KEY_ENABLED = "auto_login_enabled"

    private val lock = Any()

    /**
     * If SDKConfig.context can't be read, reads see an empty list or false and writes are dropped.
     */
    private fun sp(): SharedPreferences? =
        runCatching { SDKConfig.context }.getOrNull()?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    private fun load(): MutableList<AutoLoginUser> {
        val list = ArrayList<AutoLoginUser>()
        val raw = sp()?.getString(KEY_USERS, null) ?: return list
        // A damaged entry stops the parse: entries read before it are kept, and the rest are lost
        // at the next save.
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // auth_type defaults to -1 when absent, the same value AccountInfoManager passes
                // for types without a sub-type.
                val type = LoginType.parseValue(o.optInt("type"), o.optInt("auth_type", -1))
                list.add(AutoLoginUser(o.getLong("app_uid"), o.optString("app_token"), type,
                    o.optString("name"), o.optInt("last_login_time")))
            }
        } catch (e: Exception) {
            LLog.e(TAG, "load auto login users failed: $e")
        }
        return list
    }

    private fun save(list: List<AutoLoginUser>) {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject()
                .put("app_uid", it.appUid)
                .put("app_token", it.appToken ?: "")
                .put("type", it.loginType.loginType)
                .put("auth_type", it.loginType.authType)
                .put("name", it.name ?: "")
                .put("last_login_time", it.lastLoginTime))
        }
        // commit writes synchronously, so the list is on disk before the lock is released.
        sp()?.edit()?.putString(KEY_USERS, array.toString())?.commit()
    }

    /** Replaces the record of the same uid and makes it the most recent. */
    fun putAutoLoginUser(user: AutoLoginUser) = synchronized(lock) {
        val list = load()
        // For a list [A, B, C] and a new record for B, this leaves [A, C, B], which makes B the
        // last and so the most recent.
        list.removeAll { it.appUid == user.appUid }
        list.add(user)
        save(list)
    }

    /** Drops duplicate records of the uid, keeping the most recent one. */
    fun deleteOldAutoLoginUser(appUid: Long) = synchronized(lock) {
        val list = load()
        // With no record for the uid, nothing is written.
        val keep = list.lastOrNull { it.appUid == appUid } ?: return@synchronized
        list.removeAll { it.appUid == appUid && it !== keep }
        save(list)
    }

    fun getAutoLoginUser(appUid: Long): AutoLoginUser? = synchronized(lock) {
        load().lastOrNull { it.appUid == appUid }
    }

    fun getLastAutoLoginUser(): AutoLoginUser? = synchronized(lock) { load().lastOrNull() }

    /**
     * Newest first, the reverse of the stored order.
     */
    val reversedAutoLoginUsers: List<AutoLoginUser>
        get() = synchronized(lock) { load().reversed() }

    /**
     * The flag is written outside the lock; it shares the preferences file with the list but not
     * its key.
     */
    fun enableAutoLogin() {
        sp()?.edit()?.putBoolean(KEY_ENABLED, true)?.commit()
    }

    fun disableAutoLogin() {
        sp()?.edit()?.putBoolean(KEY_ENABLED, false)?.commit()
    }

    fun isAutoLoginEnabled(): Boolean = sp()?.getBoolean(KEY_ENABLED, false) ?: false
}
