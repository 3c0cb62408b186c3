/*
 * Builds and sends the login and reset-login requests, and turns their responses into the SDK's
 * logged-in state. login merges preset, locale, caller and device fields into one request.
 * onReceive then checks the PROTO_LOGIN body and maps it through Gson into a User with identity,
 * region and bound-account data. onUserLoginSuccess stores that user, saves it for auto-login,
 * sends reports, restarts the compliance heartbeat and only then notifies observers of success.
 * Every failure path notifies observers with an error code. The reset path only refreshes the
 * current user's app token.
 */
package com.galnotra.sdk.account.base.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galnotra.sdk.Callback;
import com.galnotra.sdk.account.base.helper.AccountHelper;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.account.report.LoginReporter;
import com.galnotra.sdk.base.autologin.AutoLoginUtil;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.database.AccountSQLiteHelper;
import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.handler.HandlerFactory;
import com.galnotra.sdk.base.manager.BaseManager;
import com.galnotra.sdk.base.manager.ManagerCenter;
import com.galnotra.sdk.base.model.AutoLoginUser;
import com.galnotra.sdk.base.model.ThirdPartyInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserDetail;
import com.galnotra.sdk.base.model.UserPropertyConversion;
import com.galnotra.sdk.base.report.ReporterCenter;
import com.galnotra.sdk.base.spi.ServiceManager;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.login.LoginDependencyManager;
import com.galnotra.sdk.base.strategy.login.PlayGamesManager;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LocalConstants;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.common.util.SPUtil;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.compliance.ComplianceService;
import com.galnotra.sdk.presetdata.LLHLogPresetDataType;
import com.galnotra.sdk.presetdata.PresetDataManager;
import com.galnotra.sdk.report.purchase.PurchaseReportManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginHandler extends BaseProtoHandler {

    private static final String TAG = "LoginHandler";

    /**
     * Device chip names are read once per handler instance and reused for later login requests.
     */
    private String socModel = "";
    private String gpuModel = "";

    public void login(Map<String, String> map, Bundle bundle, final BaseLoginStrategy loginStrategy){
        // The preset map is copied, so the caller's map and the preset source are not changed.
        // Caller entries are merged after "lang", so a caller "lang" overrides the locale value.
        Map<String,String> baseParams = new HashMap<>(PresetDataManager.INSTANCE.getPresetData(LLHLogPresetDataType.ACCOUNT));
        baseParams.put("lang", LocalConstants.parseLocal(SDKConfig.INSTANCE.getLocale()) + "");
        // 加入其他参数
        if (map != null) baseParams.putAll(map);
        if (TextUtils.isEmpty(socModel)) {
            socModel = DeviceUtils.getSocInfo();
        }
        if (TextUtils.isEmpty(gpuModel)) {
            gpuModel = DeviceUtils.getGPUInfo();
        }
        // These are put after the caller map is merged, so any caller-supplied soc_model or
        // gpu_model is replaced.
        baseParams.put("soc_model",socModel);
        baseParams.put("gpu_model",gpuModel);

        sendHttpsRequest(PROTO_LOGIN,baseParams,bundle);
        // 发日志log
        CommonReportUtils.sendLoginRequestLog(map);
    }

    /**
     * 重置登录
     * @param baseParams 请求参数
     */
    public void resetLogin(Map<String, String> baseParams) {
        // The caller's map is changed in place: its "type" value is copied under "login_type"
        // before sending. If "type" is absent, login_type becomes null.
        baseParams.put("login_type", baseParams.get("type"));
        sendHttpsRequest(PROTO_RESET_LOGIN,baseParams,null);
    }

    @Override
    protected void onReceive(final int protocol, final Map<String, String> requestAttrs, final Bundle bundleAttrs, final boolean bSuccess,
                             final int errCode, final JSONObject bodyObj) {
        switch(protocol){

            case PROTO_LOGIN:
                // Without the request attributes, type and session id can't be read, so the login
                // fails right away with 10020000.
                if (requestAttrs == null) {
                    notifyObservers(protocol,false, 10020000,requestAttrs,bodyObj);
                    return;
                }

                // The flag follows the transport result, so it stays true even when the body
                // checks below then reject the login.
                UserManager.getInstance().setLogin(bSuccess);
                int reqType = ParamsUtils.safeParseInteger(requestAttrs.get("type"));
                int reqAuthType = ParamsUtils.safeParseInteger(requestAttrs.get("auth_type"));
                int reqSessionId = ParamsUtils.safeParseInteger(requestAttrs.get("session_id"));
                if (bSuccess) {

                    try {
                        // Success with an empty body is treated as a generic failure, 10020000.
                        if(bodyObj == null){
                            notifyObservers(protocol,false, 10020000,requestAttrs,bodyObj);
                            return;
                        }
                        Gson gson = new Gson();
                        final UserPropertyConversion conversion = gson.fromJson(bodyObj.toString(), UserPropertyConversion.class);

                        // A response needs both a non-empty app token and a positive uid.
                        // Otherwise observers get 10020011 and no user state is stored.
                        if(TextUtils.isEmpty(conversion.getAppToken()) || conversion.getAppUid() <= 0){
                            notifyObservers(protocol,false, 10020011,requestAttrs,bodyObj);
                            return;
                        }

                        // The login type comes from the request, not the response. It is saved as
                        // the last login type before the user object is built, so an exception
                        // further down still leaves it saved.
                        LoginType loginType = LoginType.parseValue(reqType, reqAuthType);

                        //保存上次登录方式
                        saveLastLoginType(loginType);

                        // 重置成年检查标记
                        SPUtil.put("SP_KEY_IS_ADULT_CHECK", false);

                        //防沉迷标记
                        boolean isSafe = true;

                        // 防沉迷逻辑
                        if (conversion.getChargeLimit() != null) {
                            // A missing charge limit leaves the user safe. When one is present,
                            // only getIsSafe() == 0 counts as safe, so a value of 1 marks the user
                            // as limited.
                            isSafe = (conversion.getChargeLimit().getIsSafe() == 0);
                        }

                        ThirdPartyInfo tpi = null;

                        // Third-party credentials are recorded only if the caller's bundle carries
                        // both the open id and the access token.
                        if (bundleAttrs != null && bundleAttrs.containsKey("third_party_open_id")
                                && bundleAttrs.containsKey("third_party_access_token")) {
                            tpi = new ThirdPartyInfo(conversion.getAppUid(),LoginType.parseValue(reqType, reqAuthType),
                                    bundleAttrs.getString("third_party_open_id"),
                                    bundleAttrs.getString("third_party_access_token"));
                        }

                        // The toast shows only in the domestic configuration. A missing identity
                        // block throws here and fails the login through the outer catch.
                        if(!SDKConfig.INSTANCE.isForeign() && conversion.getIdentity().getAutoRn()){
                            CommonToast.makeCommonText(SDKConfig.INSTANCE.getContext(),
                                    "您的账号已绑定实名信息，可在个人信息收集清单中查看",Toast.LENGTH_SHORT).showAtCenter();
                        }

                        final User user = new User(conversion.getAppUid(),conversion.getAppToken(),loginType);
                        user.setSafe(isSafe);
                        user.setLastLoginTime(conversion.getSvrTime().intValue());
                        user.userInfo.setNewReg(conversion.getIsReg());
                        user.userInfo.setIdentified(conversion.getIdentity().getIsRn());
                        user.userInfo.setAbusePrevented(conversion.getIdentity().getIsAdult());
                        // A null canPlay leaves the User's default in place and is not set to
                        // false.
                        Boolean canPlay = conversion.getIdentity().getCanPlay();
                        if (canPlay != null) {
                            LLog.i(TAG, "[updateUserInfo]" + user.getAppUid() + " canPlay: " + canPlay);
                            user.userInfo.setCanPlay(canPlay);
                        }
                        user.userInfo.setAgeLevel(conversion.getIdentity().getAgeLevel());
                        user.userInfo.setUserRegion(conversion.getRegion());
                        user.userInfo.setIp(conversion.getIp());
                        user.userInfo.setRestPoint(conversion.getRestPoints());
                        user.userInfo.setOpen_id(conversion.getOpenId());
                        user.userInfo.setGmOpenId(conversion.getGmOpenid());
                        user.userInfo.setSdkServerRegion(conversion.getSdkRegion());
                        user.userInfo.setNeedBindAccount(conversion.getNeedBindAccount());
                        user.userInfo.setBindPGSName(conversion.getPgsNickName());
                        // Built in full before it is added to the user, so a failure inside the
                        // loop adds only the entries collected so far.
                        Map<LoginType,Map<String,String>> boundTypes = new HashMap<>();

                        // A parse error in the bindings is only logged. The login goes on with
                        // partial binding data.
                        try {
                            if(conversion.getBindings() != null && conversion.getBindings().size() > 0){
                                for(int type : conversion.getBindings()){
                                    //type 为 1 时按 lilithBindings 解析绑定信息,其余为独立绑定的第三方
                                    if(type == 1){
                                        // Binding type 1 expands into one entry per nested
                                        // binding, keyed by the nested type. For several nested
                                        // bindings, the last non-null one decides the bound email
                                        // or phone and the hasPass flag.
                                        for(UserPropertyConversion.LilithBindings conversionLilithBindings : conversion.getLilithBindings()){
                                            Map<String,String> boundMap = new HashMap<>();
                                            if(conversionLilithBindings == null){
                                                LLog.re(TAG, "lilithBindings response is null");
                                                continue;
                                            }
                                            LoginType thirdPlatform = LoginType.parseValue(type, conversionLilithBindings.getType());
                                            boundMap.put("bound_id", conversionLilithBindings.getId());
                                            boundTypes.put(thirdPlatform, boundMap);
                                            if (SDKConfig.INSTANCE.isForeign()){
                                                user.userInfo.setBindEmail(conversionLilithBindings.getId());
                                            }else{
                                                user.userInfo.setBindPhone(conversionLilithBindings.getId());
                                            }
                                            user.userInfo.setHasPass(conversionLilithBindings.isHasPass());
                                        }
                                    }else{
                                        // Other binding types are stored with an empty map because
                                        // they carry no id in this response.
                                        boundTypes.put(LoginType.parseValue(type,-1), new HashMap<>());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LLog.e(TAG, e.toString());
                        }
                        user.userInfo.addBoundLoginTypes(boundTypes);

                        // optString returns "" for a missing key, so absent nicknames are skipped
                        // by the isEmpty checks below.
                        String qq_name = bodyObj.optString("qq_nickname");
                        String wx_name = bodyObj.optString("wx_nickname");
                        String wb_name = bodyObj.optString("wb_nickname");
                        if(!TextUtils.isEmpty(qq_name)){
                            Map<String,String> boundMap = new HashMap<>();
                            boundMap.put("bound_id", qq_name);
                            // The entry is removed first so the nickname replaces any bound_id set
                            // from the bindings list.
                            user.userInfo.removeBoundLoginType(LoginType.TYPE_QQ_LOGIN);
                            user.userInfo.addBoundLoginType(LoginType.TYPE_QQ_LOGIN,boundMap);
                        }
                        if(!TextUtils.isEmpty(wx_name)){
                            Map<String,String> boundMap = new HashMap<>();
                            boundMap.put("bound_id", wx_name);
                            user.userInfo.removeBoundLoginType(LoginType.TYPE_WECHAT_LOGIN);
                            user.userInfo.addBoundLoginType(LoginType.TYPE_WECHAT_LOGIN,boundMap);
                        }
                        if(!TextUtils.isEmpty(wb_name)){
                            Map<String,String> boundMap = new HashMap<>();
                            boundMap.put("bound_id", wb_name);
                            user.userInfo.removeBoundLoginType(LoginType.TYPE_WEIBO_LOGIN);
                            user.userInfo.addBoundLoginType(LoginType.TYPE_WEIBO_LOGIN,boundMap);

                        }

                        // Gives (0, "") when no usable binding exists, and onUserLoginSuccess then
                        // skips the platform detail.
                        Pair<Long, String> lilithIdAndAccessToken = getLilithIdAndAccessToken(conversion.getLilithBindings());

                        // The region is broadcast before the user becomes current, so listeners
                        // can see it first.
                        notifyRegion(conversion.getRegion());

                        // Observers are notified inside onUserLoginSuccess. An exception anywhere
                        // in this block fails the login with 10020000.
                        onUserLoginSuccess(user, lilithIdAndAccessToken.first, lilithIdAndAccessToken.second,  tpi, protocol, requestAttrs, bodyObj);

                        // Logged with result 0 even when onUserLoginSuccess swallowed an
                        // exception, because that method catches its own errors.
                        CommonReportUtils.sendLoginResultLog(reqSessionId, user.getLoginType().getLoginType(), 0);
                    } catch (Exception e) {
                        // Reached for failures in the parsing and mapping above. Observers get
                        // 10020000, and the log uses the request type, because the parsed user may
                        // not exist.
                        e.printStackTrace();
                        notifyObservers(protocol,false, 10020000,requestAttrs,bodyObj);
                        CommonReportUtils.sendLoginResultLog(reqSessionId,reqType,10020000);
                    }

                }else{
                    // A transport or server failure passes the server's errCode through to both
                    // observers and the result log.
                    notifyObservers(protocol,false,errCode,requestAttrs,bodyObj);
                    // 发日志
                    CommonReportUtils.sendLoginResultLog(reqSessionId,reqType,errCode);
                }
                break;
            // Observers are notified on both outcomes. The token is refreshed only when a current
            // user exists, and the uid is kept.
            case PROTO_RESET_LOGIN:
                if (bSuccess) {
                    User user = UserManager.getInstance().getCurrentUser();
                    if(user != null) {
                        // optString gives "" when the response has no app_token.
                        String appToken = bodyObj.optString("app_token");
                        AccountHelper.INSTANCE.refreshUidAndToken(user.getAppUid(), appToken);
                    }
                }
                // Success is always reported as 0, whatever errCode held.
                notifyObservers(protocol, bSuccess, bSuccess ? 0 : errCode,
                        requestAttrs, bodyObj);
                break;

        }
    }

    /**
     * Only the first non-null element is used. A list without one returns (0, "").
     */
    private Pair<Long, String> getLilithIdAndAccessToken(List<UserPropertyConversion.LilithBindings> bindings){
        // The default pair (0, "") makes the lilithId > 0 check in onUserLoginSuccess fail, so no
        // UserDetail is set.
        Pair<Long, String> result = new Pair<>(0L, "");

        for (UserPropertyConversion.LilithBindings element: bindings){
            if (element == null) continue;
            LLog.d(TAG, "getLilithIdAndAccessToken: id = " + element.getLilithId());
            result = new Pair<>(element.getLilithId(), element.getAccessToken());
            break;
        }

        return result;
    }

    private void onUserLoginSuccess(final User user, long lilithId, String lilithAccessToken, ThirdPartyInfo tpi,
                                    int protocol, Map<String, String> requestParams, JSONObject response){
        try {
            // The steps run in order, and observers hear of success only after the user is stored,
            // saved for auto-login and reported. An exception stops the rest and is only printed,
            // so observers may never be notified.
            UserManager manager = UserManager.getInstance();
            // 设置当前用户
            manager.setCurrentUser(user);

            // Both the id and the token must be present, or the current user detail keeps its
            // previous value.
            if (lilithId > 0 && !TextUtils.isEmpty(lilithAccessToken)){
                user.userInfo.setLilithId(String.valueOf(lilithId));
                user.userInfo.setLilithToken(lilithAccessToken);

                UserDetail userDetail = new UserDetail(user);
                userDetail.setPlatformID(lilithId);
                userDetail.setPlatformToken(lilithAccessToken);

                manager.setCurrentUserDetail(userDetail);
            }

            // Third-party credentials are stored only when the bundle provided them. The true flag
            // is passed on as-is.
            final AccountSQLiteHelper sqLiteHelper = AccountSQLiteHelper.getInstance(SDKConfig.INSTANCE.getContext());
            if(tpi != null){
                sqLiteHelper.insertThirdPartyInfo(tpi,true);
            }

            //put 成功后自动启动自动登录流程
            putAutoLoginUser(user);

            //注册/登录上报
            if(user.userInfo.isNewReg()){
                ReporterCenter.getInstance().reportRegister(user);
            }else{
                ReporterCenter.getInstance().reportLogin(user);
            }

            // Only in the foreign configuration, it may start an asynchronous account link that
            // does not block the steps below.
            abroadLoginSuccess(user);

            // 上报登录Finish
            ReporterCenter.getInstance().reportEndLogin(8,
                    (user.getLoginType() != null ? user.getLoginType() : LoginType.TYPE_NONE).getLoginType(),
                    String.valueOf(user.getAppUid()), "", user.userInfo.isNewReg());

            // The heartbeat is cancelled before it is triggered, so a timer from an earlier
            // session is not left running alongside the new one.
            ComplianceService service = ServiceManager.getInstance().get(ComplianceService.class);
            if (null != service) {
                service.cancelHeartBeat();
                service.triggerHeartBeat();
            }

            // 通知登录结果
            notifyObservers(protocol,true, 0,requestParams,response);

            // 上报登陆成功
            LoginReporter.reportLoginSuccess();

            // 重启订单上报
            PurchaseReportManager.restart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录成功后会自动启动自动登录流程
     */
    private void putAutoLoginUser(User user) {
        if (user == null) {
            return;
        }
        try {
            // 用现在的user创建一个AutoLoginUser,并将这个User加入到自动登录列表
            if (user.getLoginType() != LoginType.TYPE_AUTO_LOGIN) {
                // A fresh login stores a new auto-login entry with an empty name.
                // deleteOldAutoLoginUser then runs for the same uid, after the put.
                AutoLoginUser autoLoginUser = new AutoLoginUser(user.getAppUid(), user.getAppToken(), user.getLoginType(), "", user.getLastLoginTime());
                AutoLoginUtil.INSTANCE.putAutoLoginUser(autoLoginUser);
                AutoLoginUtil.INSTANCE.deleteOldAutoLoginUser(user.getAppUid());
            } else {
                // An auto-login keeps the stored entry and only updates its token and time. A
                // fresh entry with the user's name is created only if none exists.
                AutoLoginUser autoLoginUser = AutoLoginUtil.INSTANCE
                        .getAutoLoginUser(user.getAppUid());

                if (autoLoginUser != null) {
                    autoLoginUser.setAppToken(user.getAppToken());
                    autoLoginUser.setLastLoginTime(user.getLastLoginTime());
                    AutoLoginUtil.INSTANCE.putAutoLoginUser(autoLoginUser);
                } else {
                    autoLoginUser = new AutoLoginUser(user.getAppUid(), user.getAppToken(), user.getLoginType(), user.getName(), user.getLastLoginTime());
                    AutoLoginUtil.INSTANCE.putAutoLoginUser(autoLoginUser);
                }
            }
            // Auto-login is enabled after every successful put, including updates to an existing
            // entry.
            AutoLoginUtil.INSTANCE.enableAutoLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void abroadLoginSuccess(User user) {
        // Domestic builds return here, so the account linking below runs only for foreign
        // configurations.
        if (!SDKConfig.INSTANCE.isForeign()) return;

        linkPGSAfterLogin(user);
    }

    private void linkPGSAfterLogin(User user) {
        if (user == null) {
            return;
        }
        // Checked against the bound types assembled in onReceive, so an account already linked is
        // not linked again.
        boolean isLinkedToPGS = user.userInfo.getBoundLoginTypes().contains(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN);

        BaseManager baseManager = ManagerCenter.getInstance().getComponent(ManagerCenter.COMPONENT_PLAY_GAMES);
        // Linking needs the play-games component to be registered and that login type to be usable
        // on this device.
        if (null != baseManager
                && !isLinkedToPGS
                && LoginDependencyManager.getInstance().isLoginValid(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)) {
            // The callback may run after the login has already been reported. A failure is only
            // logged, and the link is not retried.
            baseManager.invoke(PlayGamesManager.METHOD_GET_AUTH_CODE, (Callback) (succ, errCode, data) -> {
                LLog.d(TAG, "success = " + succ + ", errCode = " + errCode);
                if (succ) {
                    Map<String, String> linkPGSMap = new HashMap<>();
                    String auth_code = data.getString("auth_code");
                    String player_id = data.getString("player_id");
                    // Missing values are sent as empty strings, not null, in the link request.
                    linkPGSMap.put("auth_code", auth_code == null ? "" : auth_code);
                    linkPGSMap.put("player_id", player_id == null ? "" : player_id);

                    // The link uses the shared BindHandler from HandlerFactory. Its null callback
                    // means no result comes back to this handler.
                    HandlerFactory.get(BindHandler.class).linkPGS(linkPGSMap, null);
                }
            });
        }
    }

    private void notifyRegion(String region) {
        // An empty region sends no broadcast, and neither does a missing context.
        if (TextUtils.isEmpty(region)) {
            return;
        }

        Context context = SDKConfig.INSTANCE.getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(context));
        // Setting the package keeps the broadcast inside the host app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", 7);
        intent.putExtra("region", region);

        context.sendBroadcast(intent);
    }

    private void saveLastLoginType(LoginType lastLoginType) {
        Context context = SDKConfig.INSTANCE.getContext();
        if (context == null) {
            return;
        }

        // The login type is stored as the decimal string of its int value under "last_login_type".
        // For example, 3 is written as "3".
        SharedPreferences sp = context.getSharedPreferences(Constants.SPConstants.SP_NAME_LAST_LOGINTYPE, Context.MODE_PRIVATE);
        // A null type leaves the previously saved value untouched.
        if(null != lastLoginType){
            sp.edit().putString("last_login_type",""
                    + lastLoginType.getLoginType()).apply();
        }
    }

}
