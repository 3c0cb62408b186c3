/*
 * Implements AccountService as a thin facade. Account-state getters read UserManager, SDKConfig
 * and LoginOrderManager directly. Each operation picks either the overseas or the domestic
 * backend, mostly by the runtime type of the IAccountParams it receives, and returns whatever Task
 * that backend produces. Email, password and account-check calls go only to the overseas backend;
 * phone code, Weibo and account cancellation go only to the domestic one. The class holds no state
 * of its own beyond the delegated ActiveAccountImpl.
 */
package com.galnotra.sdk.account

import android.app.Activity
import com.galnotra.sdk.account.abroad.LilithWithoutUIAbroad
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams
import com.galnotra.sdk.account.abroad.bean.ChangePassParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.base.impl.AuthorizationImpl
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.domestic.LilithWithoutUIDomestic
import com.galnotra.sdk.account.domestic.impl.ActiveAccountImpl
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams
import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.domestic.params.OneKeyLoginParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.interfaces.account.ActiveAccountResult
import com.galnotra.sdk.account.interfaces.account.IActiveAccount
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.RoleInfo
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.strategy.login.LoginOrderManager
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.EmptyTask
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.onMainThread
import com.galnotra.sdk.presetdata.LLHLogPresetDataType
import com.galnotra.sdk.presetdata.PresetDataManager
import kotlin.Unit

/**
 * Each account call below forwards to LilithWithoutUIAbroad or LilithWithoutUIDomestic and wraps the callback
 * with onMainThread(). A synchronous exception is logged and turned into EmptyTask, and the
 * callback is then never invoked. IActiveAccount calls go to a single ActiveAccountImpl instance.
 */
class AccountServiceImpl : IActiveAccount by ActiveAccountImpl(), AccountService {

    /**
     * Returns the list LoginOrderManager builds for third-party login types, in the order that
     * manager decides.
     */
    override fun getAvailableLoginTypes(): MutableList<LoginType> {
        return LoginOrderManager.getOrderedThirdPartyLoginTypes()
    }

    /**
     * Reads UserManager each time, so the result can be null before login and changes after a
     * switch or logout.
     */
    override fun getCurrentUser(): User? {
        return UserManager.getInstance().getCurrentUser()
    }


    override fun getAutoLoginUser(): User? {
        return UserManager.getInstance().getAutoLoginUser()
    }

    override fun getCurrentRoleInfo(): RoleInfo? {
        return UserManager.getInstance().getRoleInfo()
    }


    override fun isForbiddenLoginOrRegister(): Boolean {

        return SDKConfig.getConfigParams().isForbiddenLoginOrRegister()
    }


    /**
     * 注销游戏账号
     */
    override fun cancelAccount(phone: String, code: String, callback: ResultCallback<Unit, Unit>?): Task {
        // Goes only to the domestic backend. If that call throws, the callback is never invoked
        // and the caller gets EmptyTask.
        return try {
            LilithWithoutUIDomestic.cancelAccount(phone, code, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "cancelAccount: fail $e")
            EmptyTask
        }
    }

    override fun bind(
        activity: Activity,
        params: IAccountParams,
        callback: ResultCallback<Unit, Unit>?
    ): Task {
        return try {
            // The branch is chosen by the runtime type of params, and the first matching branch
            // wins. Email and overseas third-party params go to the overseas backend; phone,
            // domestic third-party and one-key params go to the domestic one.
            when (params) {
                is EmailLoginParams -> {
                    LilithWithoutUIAbroad.bindEmail(activity, params, callback?.onMainThread())
                }
                is ThirdAbroadParams -> {
                    LilithWithoutUIAbroad.bindThirdPart(activity, params, callback?.onMainThread())
                }
                is PhoneParams -> {
                    LilithWithoutUIDomestic.bind(activity, params, callback?.onMainThread())
                }
                is DomesticThirdPartyParams -> {
                    LilithWithoutUIDomestic.bind(activity, params, callback?.onMainThread())
                }
                is OneKeyLoginParams -> {
                    LilithWithoutUIDomestic.bind(activity, params, callback?.onMainThread())
                }
                else -> {
                    // An unrecognised params type is not reported to the callback. The caller only
                    // gets EmptyTask, so it cannot tell this case apart from a caught exception.
                    EmptyTask
                }
            }
        } catch (e: Exception) {
            LLog.re(TAG, "bind: fail $e")
            EmptyTask
        }
    }

    override fun authorize(
        activity: Activity,
        loginType: LoginType,
        callback: ResultCallback<AuthorizationParams, Unit>?
    ): Task {
        // Unlike the other operations, this has no try/catch, so a synchronous exception reaches
        // the caller. A new AuthorizationImpl is created on every call.
        return AuthorizationImpl().authorize(activity, loginType, callback)
    }

    override fun loginOrRegister(
        activity: Activity,
        params: IAccountParams,
        callback: ResultCallback<User, ExtraInfo>?
    ): Task {
        return try {
            // Same type dispatch as bind, with auto-login params added for both regions. For
            // example, DomesticAutoLoginParams goes to the domestic loginOrRegister, while
            // AbroadAutoLoginParams goes to the overseas startAutoLogin.
            when (params) {
                is AbroadAutoLoginParams -> {
                    // The explicit cast picks the AutoLoginParams overload of startAutoLogin. The
                    // result is delivered as User plus ExtraInfo, like the other login branches.
                    LilithWithoutUIAbroad.startAutoLogin(activity, params as AutoLoginParams, callback?.onMainThread())
                }
                is EmailLoginParams -> {
                    LilithWithoutUIAbroad.loginOrRegister(activity, params, callback?.onMainThread())
                }
                is ThirdAbroadParams -> {
                    LilithWithoutUIAbroad.loginOrRegisterThirdPart(activity, params, callback?.onMainThread())
                }
                is PhoneParams -> {
                    LilithWithoutUIDomestic.loginOrRegister(activity, params, callback?.onMainThread())
                }
                is DomesticAutoLoginParams -> {
                    LilithWithoutUIDomestic.loginOrRegister(activity, params, callback?.onMainThread())
                }
                is DomesticThirdPartyParams -> {
                    LilithWithoutUIDomestic.loginOrRegister(activity, params, callback?.onMainThread())
                }
                is OneKeyLoginParams -> {
                    LilithWithoutUIDomestic.loginOrRegister(activity, params, callback?.onMainThread())
                }
                else -> {
                    // Params types not listed here, including AbroadResetAccountParams, fall
                    // through to EmptyTask without any callback.
                    EmptyTask
                }
            }
        } catch (e: Exception) {
            LLog.re(TAG, "loginOrRegister: fail $e")
            EmptyTask
        }
    }

    override fun sendPhoneCode(phoneNum: String, callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            // Phone codes are sent only through the domestic backend. Email codes use
            // sendEmailCode instead.
            LilithWithoutUIDomestic.sendPhoneCode(phoneNum, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "sendPhoneCode: fail $e")
            EmptyTask
        }
    }


    /**
     * 初始化新浪微博
     */
    override fun initWeibo(activity: Activity) {
        try {
            // Failures are only logged. The method returns nothing, so the caller gets no signal
            // that initialisation failed.
            LilithWithoutUIDomestic.initWeibo(activity)
        } catch (e: Exception) {
            LLog.re(TAG, "initWeibo: fail $e")
        }
    }


    override fun resetLogin(
        activity: Activity,
        params: IAccountParams,
        callback: ResultCallback<User, ExtraInfo>?
    ): Task {
        return try {
            // Only reset params for the overseas backend, and phone or domestic third-party
            // params, are handled. Email or one-key params fall through to EmptyTask.
            when (params) {
                is AbroadResetAccountParams -> {
                    LilithWithoutUIAbroad.resetAccount(activity, params, callback?.onMainThread())
                }
                is PhoneParams -> {
                    LilithWithoutUIDomestic.resetLogin(activity, params, callback?.onMainThread())
                }
                is DomesticThirdPartyParams -> {
                    LilithWithoutUIDomestic.resetLogin(activity, params, callback?.onMainThread())
                }
                else -> {
                    EmptyTask
                }
            }
        } catch (e: Exception) {
            LLog.re(TAG, "resetLogin: fail $e")
            EmptyTask
        }
    }

    override fun sendEmailCode(account: String, callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            // The account string is passed unchanged to the overseas sendCode.
            LilithWithoutUIAbroad.sendCode(account, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "sendEmailCode: fail $e")
            EmptyTask
        }
    }


    override fun changePwd(
        activity: Activity,
        params: ChangePassParams,
        callback: ResultCallback<Unit, Unit>?
    ): Task {
        return try {
            // Goes only to the overseas backend. A synchronous failure yields EmptyTask with no
            // callback.
            LilithWithoutUIAbroad.changePwd(activity, params, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "changePwd: fail $e")
            EmptyTask
        }
    }

    override fun setPwd(
        activity: Activity,
        params: PassParams,
        callback: ResultCallback<PassResult, Unit>?
    ): Task {
        return try {
            // Goes only to the overseas backend and reports a PassResult through the main-thread
            // callback.
            LilithWithoutUIAbroad.setPwd(activity, params, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "forgetPwd: fail $e")
            EmptyTask
        }
    }

    /**
     * 海外忘记密码
     */
    override fun forgetPwd(
        activity: Activity,
        params: PassParams,
        callback: ResultCallback<PassResult, Unit>?
    ): Task {
        return try {
            LilithWithoutUIAbroad.forgetPwd(activity, params, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "forgetPwd: fail $e")
            EmptyTask
        }
    }

    /**
     * 海外账号查询
     */
    override fun checkAccount(
        account: String,
        callback: ResultCallback<CheckAccountResult, Unit>?
    ): Task {
        return try {
            // Goes only to the overseas backend and reports a CheckAccountResult through the
            // callback.
            LilithWithoutUIAbroad.checkAccount(account, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.re(TAG, "checkAccount: fail $e")
            EmptyTask
        }
    }


    override fun getLilithBindAccount(): String {
        var account = ""
        try {
            // With no current user, the empty string is returned at once.
            val currentUser = UserManager.getInstance().getCurrentUser() ?: return ""
            if (SDKConfig.isForeign()) {//海外用邮箱，国内用手机号
                // The stored email is returned only if the user's login types include
                // TYPE_LILITH_LOGIN. Otherwise the result stays empty even when an email exists.
                if (!currentUser.userInfo.containsLoginType(LoginType.TYPE_LILITH_LOGIN)) {
                    return account
                }
                account = currentUser.userInfo.bindEmail
            } else {
                // In the same way, the phone is returned only when TYPE_MOBILE_LOGIN is among the
                // user's login types.
                if (!currentUser.userInfo.containsLoginType(LoginType.TYPE_MOBILE_LOGIN)) {
                    return account
                }
                account = currentUser.userInfo.bindPhone
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed. The method then returns whatever account
            // held at that point, which is the empty string unless the assignment had already run.
            e.printStackTrace()
        }
        return account
    }

    override fun presetReqParams(params: Map<String, String>?) {
        // A null or empty map returns without calling PresetDataManager, so only non-empty maps
        // are stored.
        if (params == null || params.isEmpty()) {
            return
        }
        // The map is stored under the ACCOUNT preset data type.
        PresetDataManager.setPresetData(LLHLogPresetDataType.ACCOUNT, params)
    }

    companion object {
        private const val TAG = "AccountService"
    }
}
