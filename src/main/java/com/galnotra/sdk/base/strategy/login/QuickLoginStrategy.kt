/*
 * Guest pre-login: it sends a device id that is made once and then kept in private
 * SharedPreferences, so the same installation always presents the same id. With no Activity it
 * fails with ERR_NO_DEVICE_ID.
 */
package com.galnotra.sdk.base.strategy.login

import android.app.Activity
import android.content.Context
import com.galnotra.sdk.common.constant.LoginType
import java.util.UUID

/**
 * Guest login: the server finds or creates the guest account of this installation's device id.
 */
class QuickLoginStrategy(activity: Activity?, listener: PreLoginListener?) :
    BaseLoginStrategy(activity, LoginType.TYPE_QUICK_LOGIN, listener) {

    override fun preLogin(result: PreLoginResult) {
        // The application context is used so the preferences outlive the Activity passed in.
        val context = activity?.applicationContext ?: run {
            result.onFail(ERR_NO_DEVICE_ID)
            return
        }
        result.onSuccess(mapOf("device_id" to deviceId(context)))
    }

    companion object {
        const val ERR_NO_DEVICE_ID = 10020004
        private const val SP_NAME = "lilith_sdk_device"
        private const val KEY_DEVICE_ID = "device_id"

        /** A random id made once per installation. */
        @Synchronized
        fun deviceId(context: Context): String {
            // @Synchronized locks the companion, so two first calls cannot each create and store a
            // different id.
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            sp.getString(KEY_DEVICE_ID, null)?.let { return it }
            val id = UUID.randomUUID().toString()
            // commit writes synchronously, so the id is on disk before it is returned and sent.
            sp.edit().putString(KEY_DEVICE_ID, id).commit()
            return id
        }
    }
}
