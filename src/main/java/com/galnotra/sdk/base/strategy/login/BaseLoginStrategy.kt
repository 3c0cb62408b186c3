package com.galnotra.sdk.base.strategy.login

import android.app.Activity
import android.os.Bundle
import com.galnotra.sdk.account.base.handler.LoginHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.common.constant.LoginType

/**
 * One way of logging in. [startLogin] runs the type's pre-login step (e.g. a third-party sign-in)
 * and then sends protocol 1 with the login info, the type and the step's credentials.
 */
open class BaseLoginStrategy(
    protected val activity: Activity?,
    val loginType: LoginType,
    protected val listener: PreLoginListener?
) {

    interface PreLoginListener {
        fun onFail(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?)
        fun onSuccess(errCode: Int, info: Map<String, String>?, strategy: BaseLoginStrategy?)
    }

    private val loginInfo: MutableMap<String, String> = HashMap()

    fun setLoginInfo(info: Map<String, String>): BaseLoginStrategy {
        loginInfo.clear()
        loginInfo.putAll(info)
        return this
    }

    fun startLogin(extra: Bundle?, addParam: Map<String, String>?) {
        preLogin(object : PreLoginResult {
            override fun onSuccess(credentials: Map<String, String>) {
                listener?.onSuccess(0, credentials, this@BaseLoginStrategy)
                val params = HashMap(loginInfo)
                params["type"] = loginType.loginType.toString()
                if (loginType.authType != -1) {
                    params["auth_type"] = loginType.authType.toString()
                }
                params.putAll(credentials)
                addParam?.let { params.putAll(it) }
                HandlerFactory.get(LoginHandler::class.java).login(params, extra, this@BaseLoginStrategy)
            }

            override fun onFail(errCode: Int) {
                listener?.onFail(errCode, HashMap(loginInfo), this@BaseLoginStrategy)
            }
        })
    }

    /**
     * Runs only the pre-login step (third-party authorization) and hands its credentials, or
     * null with an error code, to [result]. Nothing is sent to the SDK server.
     */
    fun authorize(result: (errCode: Int, credentials: Map<String, String>?) -> Unit) {
        preLogin(object : PreLoginResult {
            override fun onSuccess(credentials: Map<String, String>) = result(0, credentials)
            override fun onFail(errCode: Int) = result(errCode, null)
        })
    }

    /** Result of the pre-login step. */
    protected interface PreLoginResult {
        fun onSuccess(credentials: Map<String, String>)
        fun onFail(errCode: Int)
    }

    /** No pre-login step by default. */
    protected open fun preLogin(result: PreLoginResult) {
        result.onSuccess(emptyMap())
    }
}
