/*
 * Runs an SDK login for a Lilith account or a third-party type and ends the caller's callback with
 * the logged-in user or an error. login picks a login strategy for the type, stores activity,
 * callback and type on the instance, and starts the strategy with loginObserver registered first.
 * loginObserver then maps the server's answer to a result, calling start again with the captcha
 * result for captcha errors. Activity, callback and type live on the instance, so a second login
 * on the same handler replaces those of the first. The file also holds credentials, paramsError
 * and endCall, which the other handlers use to build requests and fail early.
 */
package com.galnotra.sdk.account.abroad.handler

import android.app.Activity
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.base.helper.AccountHelper
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.base.observer.LoginObserver
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.impl.BaseAccountImpl
import com.galnotra.sdk.base.manager.CaptchaManager
import com.galnotra.sdk.base.model.JsonRsp
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.network.JsonConverter
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy
import com.galnotra.sdk.base.strategy.login.LoginDependencyManager
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask
import org.json.JSONObject

/**
 * Login or register with a Lilith account (email abroad, phone at home) or a third-party type.
 * Captcha errors show the captcha and retry with its result.
 */
class LoginAccountHandler : BaseAccountImpl<User, ExtraInfo>(), BaseLoginStrategy.PreLoginListener {
    companion object {
        private const val TAG = "LoginAccountHandler"
    }

    private var loginType: LoginType = LoginType.TYPE_NONE
    private var strategy: BaseLoginStrategy? = null

    fun emailLogin(activity: Activity?, params: EmailLoginParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        // The activity is not checked here; login does that.
        if (params == null || params.account.isNullOrEmpty()) {
            return paramsError(callback)
        }
        return login(activity, LoginType.TYPE_LILITH_LOGIN, credentials(params.account, params.code, params.password), callback)
    }

    fun thirdLogin(activity: Activity?, params: ThirdAbroadParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        val type = params?.type ?: return paramsError(callback)
        // Third-party login passes an empty credential map; whatever the type needs comes from its
        // strategy.
        return login(activity, type, emptyMap(), callback)
    }

    /** Logs in with [type]; [info] holds the account credentials, if the type has any. */
    fun login(activity: Activity?, type: LoginType, info: Map<String, String>, callback: ResultCallback<User, ExtraInfo>?): Task {
        // A null callback is refused as well, since the result can only be delivered through it.
        if (activity == null || callback == null) {
            return paramsError(callback)
        }
        this.activity = activity
        this.callback = callback
        this.loginType = type
        // Passing this makes the handler the strategy's PreLoginListener, whose onFail can end the
        // call.
        val strategy = LoginDependencyManager.getInstance().getLoginStrategy(activity, type, this)
            ?: return endCall(callback, 10020003, "login type $type is not available", ExtraInfo(type))
        this.strategy = strategy.setLoginInfo(info)
        start(null)
        return ValueHolderTask(callback)
    }

    private fun start(addParam: Map<String, String>?) {
        // The observer is added before startLogin so an immediate answer is not missed. Every
        // later start, such as after a captcha, adds it again, because each outcome removes it.
        Observables.getInternal().addObserver(loginObserver, 0)
        strategy?.startLogin(null, addParam)
    }

    private val loginObserver: LoginObserver = object : LoginObserver() {
        override fun onSuccess(errCode: Int, request: Map<String, String>?, data: JSONObject?) {
            Observables.getInternal().deleteObserver(this)
            // Success also needs a current user; if the session has none, the call still ends,
            // with error 40000009.
            UserManager.getInstance().currentUser?.let {
                callback?.onComplete(CallResult.Success(it))
            } ?: callback?.onComplete(CallResult.Error(40000009, "", ExtraInfo(loginType)))
        }

        override fun onFail(errCode: Int, request: Map<String, String>?, data: JSONObject?) {
            Observables.getInternal().deleteObserver(this)
            LLog.d(TAG, "login fail errCode = $errCode")
            when (errCode) {
                // The captcha's result goes in as extra params of a fresh startLogin, and the
                // callback stays open until that attempt ends.
                11027, 11028 -> CaptchaManager.showCaptcha(activity, data, object : CaptchaManager.CaptchaResultCallback {
                    override fun onResult(result: Map<String, String>) = start(result)
                })
                137, 11006 -> {
                    // The banned uid is recorded in AccountHelper; a missing or unparsable app_uid
                    // stores 0.
                    AccountHelper.initUserForbiddenAppUid(data?.optString("app_uid")?.toLongOrNull() ?: 0L)
                    callback?.onComplete(CallResult.Error(errCode, "", ExtraInfo(loginType)))
                }
                11030 -> {
                    // Error 11030 carries an account in its cancellation period. Its uid, token
                    // and this login type are kept in AccountHelper and also returned in
                    // ExtraInfo, with an empty string or 0 for any missing field.
                    val rsp = JsonConverter.fromJson(data, JsonRsp.JsonCancelAccount::class.java)
                    val appUid = rsp?.appUid ?: 0L
                    AccountHelper.initActiveAccountAppUidAndToken(appUid, rsp?.appToken, loginType)
                    callback?.onComplete(CallResult.Error(errCode, "", ExtraInfo(mapOf(
                        "endTime" to (rsp?.cancellation?.endTime ?: ""),
                        "appUid" to appUid,
                        "appToken" to (rsp?.appToken ?: ""),
                        "loginType" to loginType
                    ))))
                }
                else -> callback?.onComplete(CallResult.Error(errCode, "", ExtraInfo(loginType)))
            }
        }
    }

    /**
     * A strategy failure reported through PreLoginListener: the observer added by start is removed
     * and the call ends with the strategy's error code.
     */
    override fun onFail(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?) {
        Observables.getInternal().deleteObserver(loginObserver)
        callback?.onComplete(CallResult.Error(errCode, "", ExtraInfo(loginType)))
    }

    /**
     * Left empty, so a strategy's success does not end the call; loginObserver's onSuccess does.
     */
    override fun onSuccess(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?) {
    }
}

/** account plus code and/or password, leaving out the empty ones. */
internal fun credentials(account: String?, code: String?, password: String?): Map<String, String> {
    // A null account is left out, but an empty one is kept, unlike code and password; for example
    // credentials("acc", "", "pw") gives {account=acc, password=pw}.
    val map = HashMap<String, String>()
    account?.let { map["account"] = it }
    if (!code.isNullOrEmpty()) map["code"] = code
    if (!password.isNullOrEmpty()) map["password"] = password
    return map
}

/** Ends a call whose input is missing with 40000011. */
internal fun <T, E> paramsError(callback: ResultCallback<T, E>?): Task =
    endCall(callback, 40000011, "params cannot be null, please check")

/** Ends a call with an error before anything is sent. */
internal fun <T, E> endCall(callback: ResultCallback<T, E>?, code: Int, message: String, extra: E? = null): Task {
    // The callback runs before the task is returned, so callers get the error synchronously.
    callback?.onComplete(CallResult.Error(code, message, extra))
    return ValueHolderTask(callback)
}
