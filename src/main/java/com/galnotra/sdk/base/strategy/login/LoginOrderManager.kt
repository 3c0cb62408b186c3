/*
 * Turns the config's login type codes into the third-party login types this build can use, in
 * config order. Auto, quick and none are skipped, and a missing or unreadable config list gives an
 * empty list.
 */
package com.galnotra.sdk.base.strategy.login

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.constant.LoginType

/**
 * The third-party login types the config lists, in its order, that this build can use.
 */
object LoginOrderManager {

    @JvmStatic
    fun getOrderedThirdPartyLoginTypes(): MutableList<LoginType> {
        val result = ArrayList<LoginType>()
        val codes = runCatching { SDKConfig.getConfigParams().loginTypes }.getOrNull() ?: return result
        for (code in codes) {
            val type = LoginType.parseValue(code, -1)
            // The contains check keeps only the first copy of a repeated code, so codes listed
            // twice yield one entry.
            if (type == LoginType.TYPE_NONE || type == LoginType.TYPE_AUTO_LOGIN || type == LoginType.TYPE_QUICK_LOGIN
                || code == 1 || result.contains(type)) continue
            if (LoginDependencyManager.getInstance().isLoginValid(type)) result.add(type)
        }
        return result
    }
}
