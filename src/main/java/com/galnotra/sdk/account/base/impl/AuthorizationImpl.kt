package com.galnotra.sdk.account.base.impl

import android.app.Activity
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

    fun authorize(activity: Activity, loginType: LoginType, callback: ResultCallback<AuthorizationParams, Unit>?): Task {
        val strategy = LoginDependencyManager.getInstance().getLoginStrategy(activity, loginType, null)
        if (strategy == null) {
            callback?.onComplete(CallResult.Error(10020003, "login type $loginType is not available", null))
            return ValueHolderTask(callback)
        }
        strategy.authorize { errCode, credentials ->
            if (credentials == null) {
                callback?.onComplete(CallResult.Error(errCode, "authorization failed", null))
            } else {
                callback?.onComplete(CallResult.Success(AuthorizationParams(loginType,
                    credentials["open_id"] ?: credentials["player_id"], credentials["access_token"],
                    credentials["auth_code"])))
            }
        }
        return ValueHolderTask(callback)
    }
}
