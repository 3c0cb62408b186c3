/*
 * Sends password requests through AccountRequestHandler and reports each result once on the
 * caller's callback. setPwd and forgetPwd share sendPassword, so both send the same protocol with
 * account, code and new password, and their activity argument is not used. changePwd also needs a
 * current user, whose uid and token go with the old and new password.
 */
package com.galnotra.sdk.account.abroad.handler

import android.app.Activity
import com.galnotra.sdk.account.abroad.bean.ChangePassParams
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.account.base.handler.AccountRequestHandler
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

/**
 * Sets a password with a code (set and forget, protocol 6) or changes it with the old one
 * (protocol 7, current account).
 */
class ResetPassHandler {

    fun setPwd(activity: Activity?, params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task =
        sendPassword(params, callback)

    fun forgetPwd(activity: Activity?, params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task =
        sendPassword(params, callback)

    private fun sendPassword(params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task {
        val account = params?.account
        val code = params?.code
        val pwd = params?.pwd
        // All three fields must be non-empty; any missing one ends the call with 40000011 before
        // anything is sent.
        if (account.isNullOrEmpty() || code.isNullOrEmpty() || pwd.isNullOrEmpty()) return paramsError(callback)
        HandlerFactory.get(AccountRequestHandler::class.java).send(BaseProtoHandler.PROTO_SET_PASSWORD,
            mapOf("account" to account, "code" to code, "pwd" to pwd)) { success, errCode, _ ->
            callback?.onComplete(
                if (success) CallResult.Success(PassResult(account)) else CallResult.Error(errCode, "set password failed", null))
        }
        return ValueHolderTask(callback)
    }

    fun changePwd(activity: Activity?, params: ChangePassParams?, callback: ResultCallback<Unit, Unit>?): Task {
        val account = params?.account
        val oldPwd = params?.oldPwd
        val newPwd = params?.newPwd
        if (account.isNullOrEmpty() || oldPwd.isNullOrEmpty() || newPwd.isNullOrEmpty()) return paramsError(callback)
        // This runs after the params check, so missing params report 40000011 even when no one is
        // logged in.
        val user = UserManager.getInstance().currentUser ?: return endCall(callback, 40000009, "no current user")
        HandlerFactory.get(AccountRequestHandler::class.java).send(BaseProtoHandler.PROTO_CHANGE_PASSWORD,
            mapOf("app_uid" to user.appUid.toString(), "app_token" to user.appToken, "account" to account,
                "old_pwd" to oldPwd, "new_pwd" to newPwd), unitResult(callback, "change password failed"))
        return ValueHolderTask(callback)
    }
}
