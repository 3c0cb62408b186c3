/*
 * A stateless facade for the abroad account calls that have no UI. Each public method first writes
 * one trace log line and then delegates to a newly created handler, returning that handler's Task
 * and passing the caller's callback through unchanged. Verification codes and passwords are masked
 * in those log lines, but accounts are logged as given. The object keeps no state of its own
 * besides TAG, so any per-request state lives in the handler created for that call.
 */
package com.galnotra.sdk.account.abroad

import android.app.Activity

import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams
import com.galnotra.sdk.account.abroad.bean.ChangePassParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.abroad.handler.AutoLoginHandler
import com.galnotra.sdk.account.abroad.handler.BindAccountHandler
import com.galnotra.sdk.account.abroad.handler.CheckHandler
import com.galnotra.sdk.account.abroad.handler.LoginAccountHandler
import com.galnotra.sdk.account.abroad.handler.ResetLoginHandler
import com.galnotra.sdk.account.abroad.handler.ResetPassHandler
import com.galnotra.sdk.account.abroad.handler.SendCodeHandler
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

import kotlin.Unit

object LilithWithoutUIAbroad {

    private const val TAG = "LilithWithoutUIAbroad"

    /**
     * Only the activity is logged, nothing from params.
     */
    fun startAutoLogin(activity: Activity?, params: AutoLoginParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        LLog.reportTraceLog(TAG, "startAutoLogin, activity = $activity")
        // A new AutoLoginHandler is built for every call, so its mutable fields (activity,
        // callback, saved user, retry closure) belong to this one login attempt alone.
        return AutoLoginHandler().autoLogin(activity, params, callback)
    }

    fun loginOrRegister(activity: Activity?, params: EmailLoginParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        // verification codes and passwords are masked before being reported
        LLog.reportTraceLog(TAG, "loginOrRegister, account = ${params?.account}, code = ${params?.code?.let { "***" }}, pwd = ${params?.password?.let { "***" }}")
        return LoginAccountHandler().emailLogin(activity, params, callback)
    }

    fun loginOrRegisterThirdPart(activity: Activity?, params: ThirdAbroadParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        LLog.reportTraceLog(TAG, "loginOrRegisterThirdPart, loginType = ${params?.type}")
        // The third-party login type is the only field of params that is logged.
        return LoginAccountHandler().thirdLogin(activity, params, callback)
    }

    fun bindEmail(activity: Activity?, params: IAccountParams?, callback: ResultCallback<Unit, Unit>?): Task {
        // The safe cast turns any IAccountParams that is not an EmailLoginParams into null, and
        // the handler then receives null rather than the caller's object.
        val emailLoginParams = params as? EmailLoginParams
        LLog.reportTraceLog(TAG, "bindEmail, account = ${emailLoginParams?.account}, code =  + ${emailLoginParams?.code?.let { "***" }}")
        return BindAccountHandler().bindEmail(activity, emailLoginParams, callback)
    }

    fun bindThirdPart(activity: Activity?, params: ThirdAbroadParams?, callback: ResultCallback<Unit, Unit>?): Task {
        LLog.reportTraceLog(TAG, "bindThirdPart, loginType = ${params?.type}")
        // Binding a third-party account goes through the same BindAccountHandler as email binding,
        // using its own method.
        return BindAccountHandler().bindThirdAccount(activity, params, callback)
    }

    fun checkAccount(account: String?, callback: ResultCallback<CheckAccountResult, Unit>?): Task {
        // The account is logged unmasked, and no checks are made here before delegating.
        LLog.reportTraceLog(TAG, "checkAccount, account = $account")
        return CheckHandler().checkAccount(account, callback)
    }

    fun sendCode(account: String?, callback: ResultCallback<Unit, Unit>?): Task {
        LLog.reportTraceLog(TAG, "sendCode, account = $account")
        // The code is sent to the given account, which is logged unmasked and may be null.
        return SendCodeHandler().sendCode(account, callback)
    }

    fun resetAccount(activity: Activity?, params: IAccountParams?, callback: ResultCallback<User, ExtraInfo>?): Task {
        // As in bindEmail, params of any other IAccountParams type reach ResetLoginHandler as
        // null.
        val abroadResetAccountParams = params as? AbroadResetAccountParams
        LLog.reportTraceLog(TAG, "account = ${abroadResetAccountParams?.account}, code = ${abroadResetAccountParams?.code?.let { "***" }}")
        return ResetLoginHandler().resetAccount(activity, abroadResetAccountParams, callback)
    }

    fun setPwd(activity: Activity?, params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task {
        // The let blocks log "***" when a code or password is present and "null" when it is absent,
        // so the log shows whether one was given but never its value.
        LLog.reportTraceLog(TAG, "forgetPwd, account = ${params?.account}, code = ${params?.code?.let { "***" }}, pwd = ${params?.pwd?.let { "***" }}")
        // setPwd, forgetPwd and changePwd all share ResetPassHandler, but each call builds a fresh
        // instance.
        return ResetPassHandler().setPwd(activity, params, callback)
    }

    fun forgetPwd(activity: Activity?, params: PassParams?, callback: ResultCallback<PassResult, Unit>?): Task {
        LLog.reportTraceLog(TAG, "forgetPwd, account = ${params?.account}, code = ${params?.code?.let { "***" }}, pwd = ${params?.pwd?.let { "***" }}")
        return ResetPassHandler().forgetPwd(activity, params, callback)
    }

    fun changePwd(activity: Activity?, params: ChangePassParams?, callback: ResultCallback<Unit, Unit>?): Task {
        // Both the old and the new password are masked in the same way as codes: "***" when
        // present, "null" when absent.
        LLog.reportTraceLog(TAG, "changePwd, account = ${params?.account}, oldPwd = ${params?.oldPwd?.let { "***" }}, newPwd = ${params?.newPwd?.let { "***" }}")
        return ResetPassHandler().changePwd(activity, params, callback)
    }
}
