/*
 * Links a login to the current account and reports the outcome once through the caller's callback.
 * Email binds go straight to bind with credentials built from the params. Third-party binds first
 * run the type's sign-in through authorizeThen and feed the returned credentials into bind. bind
 * registers a one-shot BindObserver before handing the request to BindHandler, so the answer is
 * caught whether it arrives later or during the BindHandler call itself, as when there is no
 * current user.
 */
package com.galnotra.sdk.account.abroad.handler

import android.app.Activity
import com.galnotra.sdk.SDKObserver
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.base.handler.BindHandler
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.base.observer.BindObserver
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.account.base.impl.authorizeThen
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask
import org.json.JSONObject

/**
 * Binds an email, phone or third-party login to the current account. A successful bind is also
 * told to the game (onBindFinish).
 */
class BindAccountHandler {

    fun bindEmail(activity: Activity?, params: EmailLoginParams?, callback: ResultCallback<Unit, Unit>?): Task {
        // An empty code or password is allowed here; credentials simply leaves it out of the
        // request.
        if (activity == null || params == null || params.account.isNullOrEmpty()) return paramsError(callback)
        return bind(LoginType.TYPE_LILITH_LOGIN, credentials(params.account, params.code, params.password), callback)
    }

    fun bindThirdAccount(activity: Activity?, params: ThirdAbroadParams?, callback: ResultCallback<Unit, Unit>?): Task {
        val type = params?.type
        if (activity == null || type == null) return paramsError(callback)
        // If sign-in fails, authorizeThen ends the callback; only on success does bind run and
        // take over the callback.
        return authorizeThen(activity, type, callback) { bind(type, it, callback) }
    }

    /** Binds [type] with [credentials] (protocol 2). */
    fun bind(type: LoginType, credentials: Map<String, String>, callback: ResultCallback<Unit, Unit>?): Task {
        val request = HashMap(credentials)
        request["type"] = type.loginType.toString()
        // BindHandler reads a missing auth_type back as -1, so it is sent only when the type has a
        // real one.
        if (type.authType != -1) request["auth_type"] = type.authType.toString()
        Observables.getInternal().addObserver(object : BindObserver() {
            override fun onSuccess(errCode: Int, request: Map<String, String>, response: JSONObject) {
                // Each branch removes the observer first, so it reacts to a single bind outcome.
                Observables.getInternal().deleteObserver(this)
                UserManager.getInstance().currentUser?.let {
                    // The game hears of the bind only while a user is current; the callback
                    // succeeds either way.
                    Observables.getPublic().notifyCmd(SDKObserver.CMD_BIND_FINISH, true, it.appUid, it.appToken, type)
                }
                callback?.onComplete(CallResult.Success(Unit))
            }

            override fun onFail(errCode: Int, request: Map<String, String>?, response: JSONObject?) {
                Observables.getInternal().deleteObserver(this)
                callback?.onComplete(CallResult.Error(errCode, "bind failed", null))
            }
        })
        HandlerFactory.get(BindHandler::class.java).bind(request, null)
        return ValueHolderTask(callback)
    }
}
