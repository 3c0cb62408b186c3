package com.galnotra.sdk.base.autologin

import android.app.Activity
import com.galnotra.sdk.common.constant.LoginType

/**
 * Display names of remembered accounts.
 */
object AutoLoginUI {

    /** The account's name, or a label of its login type when it has none. */
    @JvmStatic
    fun getFinalName(activity: Activity, name: String?, loginType: LoginType): String {
        if (!name.isNullOrBlank()) return name
        return when (loginType) {
            LoginType.TYPE_QUICK_LOGIN -> "Guest"
            LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN -> "Google Play Games"
            LoginType.TYPE_LILITH_LOGIN -> "Email account"
            LoginType.TYPE_MOBILE_LOGIN -> "Phone account"
            LoginType.TYPE_QQ_LOGIN -> "QQ"
            LoginType.TYPE_WECHAT_LOGIN -> "WeChat"
            LoginType.TYPE_WEIBO_LOGIN -> "Weibo"
            else -> "Account"
        }
    }
}
