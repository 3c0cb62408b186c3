/*
 * Re-proves the current account with an account and a verification code and ends the callback with
 * the current user on success. resetAccount checks the params and forwards to resetLogin as a
 * Lilith login. resetLogin builds the request from the current user's uid and token plus type,
 * account and code. It registers a one-shot observer for the PROTO_RESET_LOGIN notification before
 * LoginHandler sends the request.
 */
package com.galnotra.sdk.account.abroad.handler

import android.app.Activity
import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams
import com.galnotra.sdk.account.base.handler.LoginHandler
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.base.observer.BaseObserver
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

/**
 * Reset login (protocol 5): the current account proves its email (or phone) with a code and gets
 * a new app token; the game is told through onAppTokenRefreshed.
 */
class ResetLoginHandler {

    fun resetAccount(activity: Activity?, params: AbroadResetAccountParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        if (activity == null || params == null || params.account.isNullOrEmpty() || params.code.isNullOrEmpty()) {
            return paramsError(callback)
        }
        // Both values were checked non-empty above, so the !! cannot throw here.
        return resetLogin(LoginType.TYPE_LILITH_LOGIN, params.account!!, params.code!!, callback)
    }

    fun resetLogin(type: LoginType, account: String, code: String, callback: ResultCallback<User, ExtraInfo>?): Task {
        val user = UserManager.getInstance().currentUser
            ?: return endCall(callback, 40000009, "no current user", ExtraInfo(type))
        val request = HashMap<String, String>()
        request["app_uid"] = user.appUid.toString()
        request["app_token"] = user.appToken
        request["type"] = type.loginType.toString()
        if (type.authType != -1) request["auth_type"] = type.authType.toString()
        request["account"] = account
        request["code"] = code
        Observables.getInternal().addObserver(object : BaseObserver() {
            override fun onUpdate(cmd: Int, vararg args: Any?) {
                // Other commands and short argument lists are ignored and leave the observer
                // registered; the first reset-login notification with at least two args removes
                // it.
                if (cmd != BaseProtoHandler.PROTO_RESET_LOGIN || args.size < 2) return
                Observables.getInternal().deleteObserver(this)
                val current = UserManager.getInstance().currentUser
                // args[0] is read as the success flag and args[1] as the error code. Success also
                // needs a current user, read again here since the reset gives the account a new
                // token.
                if (args[0] == true && current != null) {
                    callback?.onComplete(CallResult.Success(current))
                } else {
                    // An error code that is not an Int becomes -1.
                    callback?.onComplete(CallResult.Error(args[1] as? Int ?: -1, "reset login failed", ExtraInfo(type)))
                }
            }
        })
        HandlerFactory.get(LoginHandler::class.java).resetLogin(request)
        return ValueHolderTask(callback)
    }
}
