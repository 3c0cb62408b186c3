/*
 * Picks the text shown for a remembered account: its own name, or a localized label for its login
 * type.
 */
package com.galnotra.sdk.base.autologin

import android.app.Activity
import com.galnotra.sdk.R
import com.galnotra.sdk.common.constant.LoginType

/**
 * Display names of remembered accounts.
 */
object AutoLoginUI {

    /** The account's name, or a label of its login type when it has none. */
    @JvmStatic
    fun getFinalName(activity: Activity, name: String?, loginType: LoginType): String {
        // A name made only of whitespace counts as missing.
        if (!name.isNullOrBlank()) return name
        // Seven login types have their own label string; any other type shows the generic
        // other-account label.
        return activity.getString(when (loginType) {
            LoginType.TYPE_QUICK_LOGIN -> R.string.lilith_sdk_account_name_guest
            LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN -> R.string.lilith_sdk_account_name_play_games
            LoginType.TYPE_LILITH_LOGIN -> R.string.lilith_sdk_account_name_email
            LoginType.TYPE_MOBILE_LOGIN -> R.string.lilith_sdk_account_name_phone
            LoginType.TYPE_QQ_LOGIN -> R.string.lilith_sdk_account_name_qq
            LoginType.TYPE_WECHAT_LOGIN -> R.string.lilith_sdk_account_name_wechat
            LoginType.TYPE_WEIBO_LOGIN -> R.string.lilith_sdk_account_name_weibo
            else -> R.string.lilith_sdk_account_name_other
        })
    }
}
