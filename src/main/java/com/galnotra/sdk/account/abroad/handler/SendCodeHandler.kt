package com.galnotra.sdk.account.abroad.handler

import com.galnotra.sdk.account.base.handler.AccountRequestHandler
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

/**
 * Has the server send a verification code to an email address or phone number (protocol 3).
 */
class SendCodeHandler {

    fun sendCode(account: String?, callback: ResultCallback<Unit, Unit>?): Task {
        if (account.isNullOrEmpty()) return paramsError(callback)
        HandlerFactory.get(AccountRequestHandler::class.java).send(BaseProtoHandler.PROTO_SEND_CODE,
            mapOf("account" to account), unitResult(callback, "send code failed"))
        return ValueHolderTask(callback)
    }
}

/** Success(Unit) or Error(code) for a protocol without answer data. */
internal fun unitResult(callback: ResultCallback<Unit, Unit>?, failMessage: String) =
    AccountRequestHandler.ResultListener { success, errCode, _ ->
        callback?.onComplete(if (success) CallResult.Success(Unit) else CallResult.Error(errCode, failMessage, null))
    }
