/*
 * Routes domestic account calls by the runtime type of their params object to the shared login,
 * bind, reset and send-code handlers, and returns the handler's Task. Calls whose params are null
 * or of a type not matched end through endCall with 10020003. Phone calls with an empty number or
 * code end through paramsError. Cancellation goes to AccountRequestHandler directly with the
 * current user's uid and token.
 */
package com.galnotra.sdk.account.domestic

import android.app.Activity
import com.galnotra.sdk.account.abroad.handler.AutoLoginHandler
import com.galnotra.sdk.account.abroad.handler.BindAccountHandler
import com.galnotra.sdk.account.abroad.handler.LoginAccountHandler
import com.galnotra.sdk.account.abroad.handler.ResetLoginHandler
import com.galnotra.sdk.account.abroad.handler.SendCodeHandler
import com.galnotra.sdk.account.abroad.handler.credentials
import com.galnotra.sdk.account.abroad.handler.endCall
import com.galnotra.sdk.account.abroad.handler.paramsError
import com.galnotra.sdk.account.abroad.handler.unitResult
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.base.handler.AccountRequestHandler
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams
import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.ValueHolderTask

/**
 * Domestic account calls without UI: phone login, bind, reset and cancellation. QQ, WeChat, Weibo
 * and carrier one-key login have no SDK in this build and end in "not available" (10020003).
 */
object LilithWithoutUIDomestic {
    private const val TAG = "LilithWithoutUIDomestic"

    fun cancelAccount(phone: String, code: String, callback: ResultCallback<Unit, Unit>?): Task {
        // Cancellation needs a signed-in user; without one the call ends at once with 40000009 and
        // no request is sent.
        val user = UserManager.getInstance().currentUser ?: return endCall(callback, 40000009, "no current user")
        // The request carries the current user's uid and token alongside the phone and code, and
        // unitResult turns the reply into the callback's result.
        HandlerFactory.get(AccountRequestHandler::class.java).send(BaseProtoHandler.PROTO_CANCEL_ACCOUNT,
            mapOf("app_uid" to user.appUid.toString(), "app_token" to user.appToken, "account" to phone, "code" to code),
            unitResult(callback, "cancel account failed"))
        return ValueHolderTask(callback)
    }

    fun bind(activity: Activity?, params: IAccountParams?, callback: ResultCallback<Unit, Unit>?): Task {
        // OneKeyLoginParams, any AutoLoginParams and null all fall to the else branch, so bind
        // accepts only phone and third-party params.
        return when (params) {
            is PhoneParams -> withPhone(params, callback) { phone, code ->
                BindAccountHandler().bind(LoginType.TYPE_MOBILE_LOGIN, credentials(phone, code, null), callback)
            }
            is DomesticThirdPartyParams -> BindAccountHandler().bindThirdAccount(activity, ThirdAbroadParams(params.type), callback)
            else -> notAvailable(callback)
        }
    }

    /**
     * Unlike bind, login also accepts DomesticAutoLoginParams; the third-party type is wrapped in
     * ThirdAbroadParams and goes down the same thirdLogin path.
     */
    fun loginOrRegister(activity: Activity?, params: IAccountParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        return when (params) {
            is PhoneParams -> withPhone(params, callback) { phone, code ->
                LoginAccountHandler().login(activity, LoginType.TYPE_MOBILE_LOGIN, credentials(phone, code, null), callback)
            }
            is DomesticAutoLoginParams -> AutoLoginHandler().autoLogin(activity, params, callback)
            is DomesticThirdPartyParams -> LoginAccountHandler().thirdLogin(activity, ThirdAbroadParams(params.type), callback)
            else -> notAvailable(callback)
        }
    }

    fun sendPhoneCode(phone: String, callback: ResultCallback<Unit, Unit>?): Task =
        SendCodeHandler().sendCode(phone, callback)

    /** No Weibo SDK is in this build. */
    fun initWeibo(activity: Activity) {
        // Only logs; no Weibo setup happens.
        LLog.d(TAG, "initWeibo: Weibo is not available in this build")
    }

    fun resetLogin(activity: Activity?, params: IAccountParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        // The type is checked before the activity, so a non-phone request with a null activity
        // gets 10020003 rather than a params error; the activity is required here but not passed
        // on to the handler.
        if (params !is PhoneParams) return notAvailable(callback)
        if (activity == null) return paramsError(callback)
        return withPhone(params, callback) { phone, code ->
            ResetLoginHandler().resetLogin(LoginType.TYPE_MOBILE_LOGIN, phone, code, callback)
        }
    }

    /** Runs [action] with the phone and its code; a missing one ends the call with 40000011. */
    private fun <T, E> withPhone(params: PhoneParams, callback: ResultCallback<T, E>?, action: (String, String) -> Task): Task {
        val phone = params.phone
        val code = params.code
        // isNullOrEmpty also smart-casts both values to non-null for action; a blank but non-empty
        // value such as a single space passes through.
        return if (phone.isNullOrEmpty() || code.isNullOrEmpty()) paramsError(callback) else action(phone, code)
    }

    private fun <T, E> notAvailable(callback: ResultCallback<T, E>?): Task =
        endCall(callback, 10020003, "login type is not available")
}
