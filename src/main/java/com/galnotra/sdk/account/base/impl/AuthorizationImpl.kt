/*
 * Runs a third-party sign-in without an SDK login. authorizeThen finds the type's login strategy,
 * asks it to authorize, and passes the credentials on to a step the caller supplies.
 * AuthorizationImpl's step packs them into AuthorizationParams, while binding uses the same helper
 * to send a bind.
 */
package com.galnotra.sdk.account.base.impl

import android.app.Activity
import com.galnotra.sdk.account.abroad.handler.endCall
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.base.strategy.login.LoginDependencyManager
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

/**
 * Third-party authorization only: runs the type's sign-in and hands back its credentials
 * without logging in to the SDK.
 */
class AuthorizationImpl {

    fun authorize(activity: Activity, loginType: LoginType, callback: ResultCallback<AuthorizationParams, Unit>?): Task =
        authorizeThen(activity, loginType, callback) { credentials ->
            callback?.onComplete(CallResult.Success(AuthorizationParams(loginType,
                credentials["open_id"] ?: credentials["player_id"], credentials["access_token"],
                credentials["auth_code"])))
        }
}

/** Runs [type]'s sign-in and hands its credentials to [onCredentials]; a failure ends [callback]. */
internal fun <T> authorizeThen(activity: Activity, type: LoginType, callback: ResultCallback<T, Unit>?,
                               onCredentials: (Map<String, String>) -> Unit): Task {
    val strategy = LoginDependencyManager.getInstance().getLoginStrategy(activity, type, null)
        ?: return endCall(callback, 10020003, "login type $type is not available")
    strategy.authorize { errCode, credentials ->
        if (credentials == null) {
            callback?.onComplete(CallResult.Error(errCode, "authorization failed", null))
        } else {
            onCredentials(credentials)
        }
    }
    return ValueHolderTask(callback)
}
