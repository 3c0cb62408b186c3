/*
 * Contract for the account module, reached through AccountServiceFactory. Asynchronous calls take
 * a ResultCallback whose type arguments are the success value and the error extra, and return a
 * Task. LilithSDK tells a login result apart by CallResult.Success and reads the login type from
 * ExtraInfo on failure.
 */
package com.galnotra.sdk.account;

import android.app.Activity;

import com.galnotra.sdk.account.abroad.bean.ChangePassParams;
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult;
import com.galnotra.sdk.account.abroad.bean.PassParams;
import com.galnotra.sdk.account.abroad.bean.PassResult;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.account.interfaces.bean.IAccountParams;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.core.async.ResultCallback;
import com.galnotra.sdk.core.async.Task;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * The account module's API: sessions, login or register, binding, codes, passwords and queries.
 */
public interface AccountService {

    List<LoginType> getAvailableLoginTypes();

    User getCurrentUser();

    User getAutoLoginUser();

    RoleInfo getCurrentRoleInfo();

    boolean isForbiddenLoginOrRegister();

    Task cancelAccount(String phone, String code, ResultCallback<Unit, Unit> callback);

    /**
     * LilithSDK.switchOrLinkAccount checks only whether the result is a Success, falling back to a
     * Play Games login otherwise.
     */
    Task bind(Activity activity, IAccountParams params, ResultCallback<Unit, Unit> callback);

    Task authorize(Activity activity, LoginType loginType, ResultCallback<AuthorizationParams, Unit> callback);

    /**
     * Takes abroad or domestic auto-login params, or third-party params; the callback gets a User
     * on success and ExtraInfo on failure.
     */
    Task loginOrRegister(Activity activity, IAccountParams params, ResultCallback<User, ExtraInfo> callback);

    Task sendPhoneCode(String phoneNum, ResultCallback<Unit, Unit> callback);

    void initWeibo(Activity activity);

    Task resetLogin(Activity activity, IAccountParams params, ResultCallback<User, ExtraInfo> callback);

    Task sendEmailCode(String account, ResultCallback<Unit, Unit> callback);

    Task changePwd(Activity activity, ChangePassParams params, ResultCallback<Unit, Unit> callback);

    Task setPwd(Activity activity, PassParams params, ResultCallback<PassResult, Unit> callback);

    Task forgetPwd(Activity activity, PassParams params, ResultCallback<PassResult, Unit> callback);

    Task checkAccount(String account, ResultCallback<CheckAccountResult, Unit> callback);

    String getLilithBindAccount();

    void presetReqParams(Map<String, String> params);
}
