package com.galnotra.sdk.account.login.ui

import android.app.Activity
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.account.base.manager.UserManager

/**
 * Logs in again after the session became invalid.
 */
object ReLogin {

    @JvmStatic
    fun reLogin(activity: Activity) {
        UserManager.getInstance().currentUser = null
        LilithSDK.getInstance().startLogin(activity)
    }
}
