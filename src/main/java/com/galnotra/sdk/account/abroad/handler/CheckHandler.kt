/*
 * Asks the server about an account and turns the answer into a CheckAccountResult. The request
 * goes through AccountRequestHandler, which calls the lambda once with the result of this request.
 */
package com.galnotra.sdk.account.abroad.handler

import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.base.handler.AccountRequestHandler
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

/**
 * Asks the server whether an account exists and has a password (protocol 4).
 */
class CheckHandler {

    fun checkAccount(account: String?, callback: ResultCallback<CheckAccountResult, Unit>?): Task {
        if (account.isNullOrEmpty()) return paramsError(callback)
        HandlerFactory.get(AccountRequestHandler::class.java).send(BaseProtoHandler.PROTO_CHECK_ACCOUNT,
            mapOf("account" to account)) { success, errCode, data ->
            if (success) {
                // A missing body or key reads as false, so a success without data reports an
                // account that does not exist and has no password.
                callback?.onComplete(CallResult.Success(
                    CheckAccountResult(data?.optBoolean("exists") ?: false, data?.optBoolean("has_pass") ?: false)))
            } else {
                callback?.onComplete(CallResult.Error(errCode, "check account failed", null))
            }
        }
        return ValueHolderTask(callback)
    }
}
