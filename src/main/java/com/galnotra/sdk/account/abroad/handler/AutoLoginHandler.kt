/*
 * Logs a user in without UI, choosing a path from whether a saved user exists. With a user from
 * params or UserManager, its uid and token are replayed through the auto-login strategy; without
 * one, Google Play Games Services login is tried and quick login is the fallback. Every attempt
 * goes through retryableLogin, which registers mLoginObserver and starts the strategy. The
 * observer unregisters itself on the first result and then reports the current user on success. On
 * failure it stores account data, reopens the captcha, or hands off to handleFailedResult, which
 * may start a fallback login. autoLogin must set activity and callback before any strategy is
 * fetched, because every later step reads them.
 */
package com.galnotra.sdk.account.abroad.handler

import android.app.Activity
import android.os.Bundle

import com.galnotra.sdk.account.base.helper.AccountHelper
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.base.observer.LoginObserver
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.impl.BaseAccountImpl
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.manager.CaptchaManager
import com.galnotra.sdk.base.model.JsonRsp
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.network.JsonConverter
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy
import com.galnotra.sdk.base.strategy.login.LoginDependencyManager
import com.galnotra.sdk.common.constant.ErrorConstants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.LoginTypeParser
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

import org.json.JSONObject

/**
 * The handler passes itself as the PreLoginListener for the auto-login and quick-login strategies,
 * so their pre-login failures are reported through the callback below.
 */
open class AutoLoginHandler : BaseAccountImpl<User, ExtraInfo>(), BaseLoginStrategy.PreLoginListener {
    companion object {
        private const val TAG = "AutoLoginHandler"
    }

    /**
     * The user being re-authenticated, set in autoLogin; handleFailedResult reads it again to pick
     * a fallback by its login type.
     */
    private var mAutoLoginUser: User? = null
    /**
     * Copied from params and sent as "session_id" in the auto-login post data.
     */
    private var sessionId = 0
    @Volatile
    private var retry: ((Map<String, String>) -> Unit)? = null

    private val captchaResultCallback = object : CaptchaManager.CaptchaResultCallback {
        // The captcha result map is handed to retry as addParam, so the last strategy restarts
        // with those extra fields; if no attempt has started yet, only an error is logged.
        override fun onResult(result: Map<String, String>) {
            result.let {
                retry?.invoke(it) ?: let {
                    LLog.e(TAG, "retry is null")
                }
            }
        }
    }

    fun autoLogin(
        activity: Activity?,
        params: AutoLoginParams?,
        callback: ResultCallback<User, ExtraInfo>?
    ): Task {
        // The holder wrapping the callback is returned on both the early-error path and the normal
        // path.
        val holderTask = ValueHolderTask(callback)
        // If any input is null, no login is started and error 40000011 is reported, but only when
        // a callback exists to receive it.
        if (activity == null || callback == null || params == null) {
            LLog.e(TAG, "params is null")
            callback?.onComplete(CallResult.Error(40000011, "params cannot be null, please check", null))
            return holderTask
        }
        this.activity = activity
        this.callback = callback
        // A user passed in params takes precedence over the one stored in UserManager; if both are
        // null, the PGS-or-quick path runs instead.
        this.mAutoLoginUser = params.user ?: UserManager.getInstance().autoLoginUser
        this.sessionId = params.sessionId
        // doAutoLogin returns Unit, which is non-null, so the elvis branch runs only when there is
        // no saved user.
        mAutoLoginUser?.let {
            doAutoLogin()
        } ?: let {
            doPgsOrQuickLogin()
        }
        return holderTask
    }

    private fun doAutoLogin() {
        try {
            val postData: MutableMap<String, String> = HashMap()
            postData["player_id"] = mAutoLoginUser?.appUid.toString()
            // A missing token is sent as an empty pass rather than omitted.
            postData["pass"] = mAutoLoginUser?.appToken ?: ""
            postData["session_id"] = sessionId.toString()
            val extraParams = Bundle()
            // Inside run, loginType and authType are read from the user's login-type object; a
            // value of -1 is left out of the bundle entirely.
            mAutoLoginUser?.loginType?.run {
                if (loginType != -1) {
                    extraParams.putString("type", loginType.toString())
                }
                if (authType != -1) {
                    extraParams.putString("auth_type", authType.toString())
                }
            }
            extraParams.putString("user_name", mAutoLoginUser?.name)
            extraParams.putString("player_id", mAutoLoginUser?.appUid.toString())

            // When no auto-login strategy is available, error 10020003 is reported with the user's
            // login type and the method returns without retrying.
            val strategy: BaseLoginStrategy = LoginDependencyManager.getInstance().getLoginStrategy(activity, LoginType.TYPE_AUTO_LOGIN, this) ?: let {
                this.callback?.onComplete(CallResult.Error(10020003, "", ExtraInfo(mAutoLoginUser?.loginType)))
                return
            }
            // 重试登录
            retryableLogin(strategy.setLoginInfo(postData), extraParams)
        } catch (e: Exception) {
            // Any exception while building or starting the request becomes error 10020001, tagged
            // as an auto login.
            callback?.onComplete(CallResult.Error(10020001, "", ExtraInfo(LoginType.TYPE_AUTO_LOGIN)))
        }
    }

    private fun doPgsOrQuickLogin() {
        // This listener acts only on pre-login failure, switching to quick login; its success
        // callback does nothing.
        val listener = object : BaseLoginStrategy.PreLoginListener {
            override fun onFail(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?) {
                // 直接 QuickLogin
                doSimpleQuickLogin()
            }

            override fun onSuccess(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?) {
            }
        }
        // The return inside run exits this method once PGS login has started, so quick login runs
        // only when no PGS strategy is available.
        LoginDependencyManager.getInstance().getLoginStrategy(activity, LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN, listener)?.run {
            retryableLogin(this)
            return
        }
        doSimpleQuickLogin()
    }

    private fun doSimpleQuickLogin() {
        // Same pattern as the PGS case: a strategy starts and returns, and a missing one reports
        // 10020012.
        LoginDependencyManager.getInstance().getLoginStrategy(activity, LoginType.TYPE_QUICK_LOGIN, this)?.run {
            retryableLogin(this)
            return
        }
        LLog.d(TAG, "quick strategy is close")
        this.callback?.onComplete(CallResult.Error(10020012, "", ExtraInfo(LoginType.TYPE_QUICK_LOGIN)))
    }

    /**
     * Routes a failure by the login type parsed from the request attributes. Example: an
     * invalid-token error on a saved quick-login user disables auto login and starts quick login;
     * for a PGS user it starts the PGS path; for any other user the error is reported. Other error
     * codes on auto login are reported as they are.
     */
    private fun handleFailedResult(errCode: Int, request: Map<String, String>?, extra: ExtraInfo) {
        if (null != request) {
            when (LoginTypeParser.parseLoginTypeFromAttrs(request)) {
                LoginType.TYPE_AUTO_LOGIN -> {
                    extra.loginType = LoginType.TYPE_AUTO_LOGIN
                    if (ErrorConstants.isTokenInvalidError(errCode)) {
                        // Auto login is disabled before any fallback, so the rejected token is not
                        // replayed on a later launch.
                        AutoLoginUtil.disableAutoLogin()
                        if (mAutoLoginUser?.loginType == LoginType.TYPE_QUICK_LOGIN) {
                            LLog.i(TAG, "auto login failed, go quick login for guest")
                            doSimpleQuickLogin()
                        } else if (mAutoLoginUser?.loginType == LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN) {
                            LLog.i(TAG, "auto login failed, go quick login for pgs user")
                            doPgsOrQuickLogin()
                        } else {
                            LLog.i(TAG, "auto login failed, go manual login")
                            this.callback?.onComplete(CallResult.Error(errCode, "", extra))
                        }
                    } else {
                        this.callback?.onComplete(CallResult.Error(errCode, "", extra))
                    }
                }
                LoginType.TYPE_QUICK_LOGIN -> {
                    extra.loginType = LoginType.TYPE_QUICK_LOGIN
                    this.callback?.onComplete(CallResult.Error(errCode, "", extra))
                }
                LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN -> {
                    // A PGS failure is not reported to the caller; quick login runs instead.
                    doSimpleQuickLogin()
                }
            }
        } else {
            // With no request attributes the login type cannot be parsed, so quick login is tried
            // directly.
            LLog.re(TAG, "request is null, go quick login")
            doSimpleQuickLogin()
        }
    }

    private val mLoginObserver : LoginObserver = object : LoginObserver() {
        override fun onSuccess(errCode: Int, request: Map<String, String>?, data: JSONObject?) {
            // The observer is removed before anything else, so a fallback or retry that calls
            // retryableLogin re-adds it and each attempt has a single registration.
            Observables.getInternal().deleteObserver(this)
            // On success the user is read from UserManager rather than from data; if there is no
            // current user, error 40000009 is reported instead.
            UserManager.getInstance().currentUser?.apply {
                callback?.onComplete(CallResult.Success(this))
            } ?: let {
                callback?.onComplete(CallResult.Error(40000009, "", ExtraInfo(LoginTypeParser.parseLoginTypeFromAttrs(request))))
            }
        }
        override fun onFail(errCode: Int, request: Map<String, String>, data: JSONObject?) {
            LLog.d(TAG, "onLoginFail errCode = $errCode" + "request = $request")
            Observables.getInternal().deleteObserver(this)
            when (errCode) {
                // For these codes the forbidden app_uid is recorded first, as 0 when it is missing
                // or not a number, before the usual failure routing.
                137, 11006 -> {
                    data?.let {
                        AccountHelper.initUserForbiddenAppUid(data.optString("app_uid").toLongOrNull() ?: 0L)
                    }
                    handleFailedResult(errCode, request, ExtraInfo())
                }
                // The callback is not completed for these codes: the captcha opens, and its result
                // restarts the same strategy through retry, which registers the observer again.
                11027, 11028 -> {
                    //重新打开验证码
                    CaptchaManager.showCaptcha(activity, data, captchaResultCallback)
                }
                11030 -> {
                    // The cancellation response is parsed and its uid and token are stored as the
                    // active account; absent values become 0L or "" both in the store and in the
                    // ExtraInfo map.
                    val jsonRsp = JsonConverter.fromJson(data, JsonRsp.JsonCancelAccount::class.java)
                    val appUid = jsonRsp?.appUid ?: 0L
                    val appToken = jsonRsp?.appToken
                    AccountHelper.initActiveAccountAppUidAndToken(appUid, appToken, LoginTypeParser.parseLoginTypeFromAttrs(request))
                    handleFailedResult(errCode, request, ExtraInfo(
                        mapOf(
                            "endTime" to (jsonRsp?.cancellation?.endTime ?: ""),
                            "appUid" to appUid,
                            "appToken" to (appToken ?: ""),
                            "loginType" to LoginTypeParser.parseLoginTypeFromAttrs(request),
                        )
                    ))
                }
                else -> {
                    handleFailedResult(errCode, request, ExtraInfo(LoginTypeParser.parseLoginTypeFromAttrs(request)))
                }
            }
        }
    }

    /**
     * The retry closure captures the same strategy and extra, so a retry changes only addParam.
     * The observer is added before startLogin, so it is in place even if the result is delivered
     * at once.
     */
    private fun retryableLogin(strategy: BaseLoginStrategy, extra: Bundle? = null, addParam: Map<String, String>? = null) {
        retry = { //retry login
            retryableLogin(strategy, extra, addParam = it)
        }
        Observables.getInternal().addObserver(mLoginObserver, 0)
        strategy.startLogin(extra, addParam)
    }

    /**
     * Pre-login failures from the auto-login and quick-login strategies are reported with their
     * own code and no ExtraInfo.
     */
    override fun onFail(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?) {
        callback?.onComplete(CallResult.Error(errCode, "", null))
    }

    override fun onSuccess(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?) {
    }
}
