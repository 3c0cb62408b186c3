package com.galnotra.sdk.account.base.helper

import com.galnotra.sdk.SDKObserver
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog

/**
 * Account state kept between calls: token refreshes, the banned uid and the account pending
 * cancellation.
 */
object AccountHelper {
    private const val TAG = "AccountHelper"

    /** Refresh type passed to onAppTokenRefreshed for a reset login. */
    private const val REFRESH_TYPE_RESET_LOGIN = 5

    /** The uid the server reported as banned (errors 137/11006), 0 when none. */
    @Volatile
    var forbiddenAppUid: Long = 0L
        private set

    /** The account in its cancellation period (error 11030), for re-activation. */
    @Volatile
    var activeAccountAppUid: Long = 0L
        private set
    @Volatile
    private var activeAccountAppToken: String? = null
    @Volatile
    private var activeAccountLoginType: LoginType? = null

    /**
     * Puts the new token on the current user and its remembered record, then tells the public
     * observers (onAppTokenRefreshed).
     */
    fun refreshUidAndToken(appUid: Long, appToken: String) {
        if (appToken.isEmpty()) {
            LLog.re(TAG, "refreshUidAndToken: empty token")
            return
        }
        val user = UserManager.getInstance().currentUser
        if (user == null || user.appUid != appUid) {
            LLog.re(TAG, "refreshUidAndToken: $appUid is not the current user")
            return
        }
        val oldToken = user.appToken
        user.appToken = appToken
        AutoLoginUtil.getAutoLoginUser(appUid)?.let {
            it.appToken = appToken
            AutoLoginUtil.putAutoLoginUser(it)
        }
        Observables.getPublic().notifyCmd(SDKObserver.CMD_APP_TOKEN_REFRESHED, oldToken, appUid, appToken,
            REFRESH_TYPE_RESET_LOGIN)
    }

    fun initUserForbiddenAppUid(appUid: Long) {
        forbiddenAppUid = appUid
    }

    fun initActiveAccountAppUidAndToken(appUid: Long, appToken: String?, loginType: LoginType?) {
        activeAccountAppUid = appUid
        activeAccountAppToken = appToken
        activeAccountLoginType = loginType
    }
}
