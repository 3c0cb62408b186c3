/*
 * Game-facing facade that keeps one process-wide instance and forwards each call to the SDK's
 * managers: account calls to the account service, payment to GooglePayManager, customer service to
 * LilithPSP, and analytics to ReporterCenter. init must run first: it stores the Application,
 * starts the runtime and HTTPS engine, and tracks the current activity through lifecycle
 * callbacks. initSDKConfig then stores the park-init callback and the game activity, and applies
 * area, publisher and locale before calling InitManager.initParkWayConfigInfo. Results reach the
 * game as notifyCmd calls on the public observables, which SDKObserver turns into callbacks.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.galnotra.sdk.abroad.activity.UserAgreementActivity;
import com.galnotra.sdk.account.ValidateAppTokenFailListener;
import com.galnotra.sdk.account.AccountService;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams;
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.autologin.AutoLoginUtil;
import com.galnotra.sdk.base.spi.ServiceManager;
import com.galnotra.sdk.base.strategy.login.LoginDependencyManager;
import com.galnotra.sdk.compliance.ComplianceService;
import com.galnotra.sdk.core.async.CallResult;
import com.galnotra.sdk.special.uiless.UILessBindActivity;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.activity.SDKFullScreenBrowserActivity;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.LLHConfiguration;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.base.report.ReporterCenter;
import com.galnotra.sdk.base.share.ShareManager;
import com.galnotra.sdk.base.strategy.InitManager;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.base.web.SDKPages;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONArray;

import sh.lilith.lilithpsp.LilithPSP;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK facade the game talks to. One instance per process, created by getInstance(Class)
 * (the UI-less flavour) or getInstance().
 */
public class LilithSDK {

    private static final String TAG = "LilithSDK";

    /** Report endpoints on the SDK host: game and SDK events, and raw JSON events (reportJsonToLilithImmediate). */
    public static final String PATH_REPORT_EVENT = "/sdk/report/event";
    public static final String PATH_REPORT_IMMEDIATE = "/sdk/report/immediate";

    /**
     * Written under the class lock by both getInstance overloads; volatile lets the unlocked first
     * check in getInstance() see a fully built instance.
     */
    private static volatile LilithSDK sInstance;

    private Application mApplication;
    private ParkInitCallback mParkInitCallback;
    private WeakReference<Activity> mTopActivity;
    private WeakReference<Activity> mGameActivity;

    /**
     * Double-checked lazy creation of a plain LilithSDK; when getInstance(Class) has already
     * installed a subclass, that instance is returned instead.
     */
    public static LilithSDK getInstance() {
        if (sInstance == null) {
            synchronized (LilithSDK.class) {
                if (sInstance == null) {
                    sInstance = new LilithSDK();
                }
            }
        }
        return sInstance;
    }

    /**
     * Always takes the lock. If there is no instance, or it is of another class, a new one is made
     * through the no-arg constructor and replaces it, so state set on the old instance, such as
     * the Application from init, does not carry over; e.g. getInstance() then
     * getInstance(Sub.class) yields a fresh Sub. A class with no accessible no-arg constructor
     * ends in IllegalStateException.
     */
    public static LilithSDK getInstance(Class<? extends LilithSDK> clazz) {
        synchronized (LilithSDK.class) {
            if (sInstance == null || sInstance.getClass() != clazz) {
                try {
                    sInstance = clazz.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + clazz, e);
                }
            }
            return sInstance;
        }
    }

    /**
     * Must come before the calls that need mApplication; reportGameEvent returns false until this
     * has run.
     */
    public void init(Application application) {
        mApplication = application;
        SDKRuntime.getInstance().init(application);
        HttpsEngine.getInstance().onCreate();
        BaseProtoHandler.addProtoResultListener(ValidateAppTokenFailListener.INSTANCE);
        // Keeps mTopActivity at the most recently created or resumed activity, for getActivity.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the one held, so destroying an older
                // activity leaves a newer top in place.
                if (mTopActivity != null && mTopActivity.get() == activity) {
                    mTopActivity = null;
                }
            }
        });
        // warms the cached advertising id off the main thread
        ThreadManager.getInstance().getShortTaskExecutor().execute(() -> DeviceUtils.getGoogleAdId(application));
    }

    /**
     * Applies the locale both to the SDK config and as the override locale for SDK activities.
     */
    public void setLocale(Locale locale) {
        SDKConfig.INSTANCE.setLocale(locale);
        BaseActivity.setOverrideLocale(locale);
    }

    public void setOrientation(int orientation) {
        BaseActivity.setOrientation(orientation);
    }

    /**
     * configuration must not be null. Area, publisher type and locale are each applied only when
     * set, so a null field keeps the earlier value. A null activity keeps the game activity
     * recorded before, and a null env id is passed on as an empty string.
     */
    public void initSDKConfig(Activity activity, LLHConfiguration configuration, ParkInitCallback callback) {
        mParkInitCallback = callback;
        if (activity != null) {
            mGameActivity = new WeakReference<>(activity);
        }
        if (configuration.getAreaCodeType() != null) {
            SDKConfig.INSTANCE.setArea(configuration.getAreaCodeType());
        }
        if (configuration.getPublisherType() != null) {
            SDKConfig.INSTANCE.setPublisherType(configuration.getPublisherType());
        }
        if (configuration.getLocale() != null) {
            setLocale(configuration.getLocale());
        }
        InitManager.INSTANCE.initParkWayConfigInfo(activity, configuration.getEnvId() == null ? "" : configuration.getEnvId());
    }

    public ParkInitCallback getParkInitCallback() {
        return mParkInitCallback;
    }

    /** The resumed (or last created) activity, or null. */
    public Activity getActivity() {
        // A top activity that is finishing is skipped in favour of the game activity recorded by
        // initSDKConfig or the report calls, which may itself be null or already collected.
        Activity top = mTopActivity == null ? null : mTopActivity.get();
        if (top != null && !top.isFinishing()) {
            return top;
        }
        return mGameActivity == null ? null : mGameActivity.get();
    }

    public Application getApplication() {
        return mApplication;
    }

    public void addSDKObserver(SDKObserver observer) {
        Observables.getPublic().addObserver(observer);
    }

    // ---- game activity lifecycle: the SDK keeps the game activity (getActivity() falls back to it);
    // create, resume, pause and stop are also reported as app_* events

    private void recordGameActivity(Activity activity) {
        if (activity != null) {
            mGameActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Each lifecycle report posts the event name to PATH_REPORT_EVENT with an empty parameter map.
     */
    private void reportLifecycle(Activity activity, String event) {
        recordGameActivity(activity);
        ReporterCenter.getInstance().post(PATH_REPORT_EVENT, event, new HashMap<String, String>());
    }

    public void reportOnCreate(Activity activity, boolean fromGame) {
        reportLifecycle(activity, "app_create");
    }

    public void reportResume(Activity activity) {
        reportLifecycle(activity, "app_resume");
    }

    public void reportPause(Activity activity) {
        reportLifecycle(activity, "app_pause");
    }

    public void reportStop(Activity activity) {
        reportLifecycle(activity, "app_stop");
    }

    /**
     * This and the next two calls only record the game activity; nothing is reported.
     */
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {
        recordGameActivity(activity);
    }

    public void reportOnNewIntent(Activity activity, Intent intent) {
        recordGameActivity(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        recordGameActivity(activity);
    }

    // ---- account

    public void startLogin(Activity activity) {
        // Foreign builds use abroad auto-login params, others domestic ones; the outcome goes to
        // the game as login finish or login failed.
        AccountServiceFactory.getInstance().loginOrRegister(activity,
                SDKConfig.INSTANCE.isForeign() ? new AbroadAutoLoginParams() : new DomesticAutoLoginParams(),
                result -> notifyLoginResult(result, SDKObserver.CMD_LOGIN_FINISH));
    }

    /** Tells the game a login result: cmd (login or switch finish) on success, else login failed. */
    @SuppressWarnings("unchecked")
    private void notifyLoginResult(CallResult<? extends User, ? extends ExtraInfo> result, int successCmd) {
        // Any result that is not a Success is handled as an Error. Success arguments follow the
        // CMD_LOGIN_FINISH order (uid, token, login type), which SDKObserver casts by position.
        if (result instanceof CallResult.Success) {
            User user = ((CallResult.Success<User>) result).getValue();
            Observables.getPublic().notifyCmd(successCmd, user.getAppUid(), user.getAppToken(), user.getLoginType());
        } else {
            CallResult.Error<ExtraInfo> error = (CallResult.Error<ExtraInfo>) result;
            // With no extra, or no login type in it, the failure is reported as TYPE_NONE along
            // with the error code.
            LoginType type = error.getExtra() != null && error.getExtra().getLoginType() != null
                    ? error.getExtra().getLoginType() : LoginType.TYPE_NONE;
            Observables.getPublic().notifyCmd(SDKObserver.CMD_LOGIN_FAILED, type, error.getCode());
        }
    }

    public User queryCurrentUser() {
        return UserManager.getInstance().getCurrentUser();
    }

    public String queryLilithId() {
        // Returns an empty string, never null, when there is no user, no user info or no id.
        User user = queryCurrentUser();
        if (user == null || user.userInfo == null || user.userInfo.getLilithId() == null) {
            return "";
        }
        return user.userInfo.getLilithId();
    }

    public void logout() {
        // The remembered account stays for the account list, but is not logged in automatically.
        UserManager.getInstance().setCurrentUser(null);
        AutoLoginUtil.INSTANCE.disableAutoLogin();
        // The heartbeat is cancelled only when a ComplianceService is registered; logout goes on
        // without one.
        ComplianceService compliance = ServiceManager.getInstance().get(ComplianceService.class);
        if (compliance != null) {
            compliance.cancelHeartBeat();
        }
    }

    /**
     * Links Play Games to the current account (ends in onBindFinish). When it is already linked or
     * the link fails, switches to the Play Games account (onSwitchAccountFinish, or onLoginFailed).
     */
    public void switchOrLinkAccount(final Activity activity) {
        final User user = queryCurrentUser();
        final LoginType pgs = LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN;
        // With no user, or when Play Games login is not valid, the game gets a failed bind; for an
        // absent user the uid is 0 and the token empty.
        if (user == null || !LoginDependencyManager.getInstance().isLoginValid(pgs)) {
            notifyBindFailed(user, pgs);
            return;
        }
        final AccountService service = AccountServiceFactory.getInstance();
        // Switch path: a fresh Play Games login whose success is reported as switch-account
        // finish.
        final Runnable switchToPgs = () -> service.loginOrRegister(activity, new ThirdAbroadParams(pgs),
                result -> notifyLoginResult(result, SDKObserver.CMD_SWITCH_ACCOUNT_FINISH));
        // Already linked: switch at once instead of binding again.
        if (user.userInfo.containsLoginType(pgs)) {
            switchToPgs.run();
            return;
        }
        // Any non-success bind result falls back to switching; a successful bind sends nothing
        // from this callback.
        service.bind(activity, new ThirdAbroadParams(pgs), result -> {
            if (!(result instanceof CallResult.Success)) {
                switchToPgs.run();
            }
        });
    }

    public void startBindPhone(Activity activity) {
        startBindActivity(activity, UILessBindActivity.TYPE_PHONE);
    }

    public void startBindEmailUseSDK(Activity activity) {
        startBindActivity(activity, UILessBindActivity.TYPE_EMAIL);
    }

    /**
     * A missing activity or user fails at once. The login type in the failure follows the bind
     * type: TYPE_PHONE gives TYPE_MOBILE_LOGIN, anything else, such as TYPE_EMAIL, gives
     * TYPE_LILITH_LOGIN.
     */
    private void startBindActivity(Activity activity, String type) {
        User user = queryCurrentUser();
        if (activity == null || user == null) {
            notifyBindFailed(user, UILessBindActivity.TYPE_PHONE.equals(type)
                    ? LoginType.TYPE_MOBILE_LOGIN : LoginType.TYPE_LILITH_LOGIN);
            return;
        }
        activity.startActivity(new Intent(activity, UILessBindActivity.class)
                .putExtra(UILessBindActivity.EXTRA_BIND_TYPE, type));
    }

    private static void notifyBindFailed(User user, LoginType type) {
        // Arguments follow the CMD_BIND_FINISH order: false, uid, token, type; with no user they
        // are 0 and an empty string.
        Observables.getPublic().notifyCmd(SDKObserver.CMD_BIND_FINISH, false,
                user != null ? user.getAppUid() : 0L, user != null ? user.getAppToken() : "", type);
    }

    // ---- pay

    public void startPay(Activity activity, String itemId, String context) {
        GooglePayManager.getInstance().startPay(activity, itemId, context, null);
    }

    public void querySkuItemDetails(String[] itemIds, final SDKRemoteCallback callback) {
        GooglePayManager.getInstance().queryItems(itemIds, callback);
    }

    // ---- customer service, browser pages

    public void setCustomerServiceDebug(boolean debug) {
        LilithPSP.getInstance().setCustomerServiceDebug(debug);
    }

    public void setUpCustomerService(String appId, CustomerServiceInterface.CustomerServiceListener listener) {
        LilithPSP.getInstance().setUpCustomerService(appId, listener);
    }

    public void showCustomerServicePage(String param) {
        LilithPSP.getInstance().showCustomerServicePage(param);
    }

    public void showPersonalInfo(Activity activity, Bundle extra) {
        SDKPages.open(activity, SDKPages.KEY_PERSONAL_INFO_URL, extra);
    }

    public void showThirdShareInfo(Activity activity) {
        SDKPages.open(activity, SDKPages.KEY_THIRD_SHARE_URL, null);
    }

    /**
     * Logs and returns without starting anything when the activity is null or the url is null or
     * empty.
     */
    public void startFullScreenBrowserActivity(Activity activity, String url, int orientation) {
        if (activity == null || TextUtils.isEmpty(url)) {
            LLog.e(TAG, "startFullScreenBrowserActivity: no activity or url");
            return;
        }
        Intent intent = new Intent(activity, SDKFullScreenBrowserActivity.class);
        intent.putExtra(SDKFullScreenBrowserActivity.EXTRA_URL, url);
        intent.putExtra(SDKFullScreenBrowserActivity.EXTRA_ORIENTATION, orientation);
        activity.startActivity(intent);
    }

    // ---- share

    public void qqSharePhoto(Activity activity, String path, String appName, int flag, SDKRemoteCallback callback) {
        ShareManager.qqSharePhoto(activity, path, appName, flag, callback);
    }

    public void wechatSharePhoto(Activity activity, int scene, String path) {
        ShareManager.wechatSharePhoto(activity, scene, path);
    }

    // ---- agreement

    /** Shows the agreement confirm screen; the answer is stored and sent to userDoInProtocolView. */
    public void startProtocolViewV2Confirm(Activity activity) {
        // No listener is passed, so the answer reaches the game only through the public observers'
        // userDoInProtocolView.
        UserAgreementActivity.start(activity, null);
    }

    // ---- role, reports

    public String getAppId() {
        // Falls back to an empty string when the config has no app id.
        String appId = SDKConfig.INSTANCE.getConfigParams().getAppId();
        return appId == null ? "" : appId;
    }

    public void reportRoleInfo(Activity activity, int step, RoleInfo roleInfo) {
        // Only stores roleInfo as the current role; activity and step are not read.
        UserManager.getInstance().setRoleInfo(roleInfo);
    }

    /** Game analytics event; false when the SDK is not initialised or the event has no name. */
    public boolean report(String event, String token, String[] params) {
        // A fresh mutable map is passed so reportGameEvent can add token and params to it.
        return reportGameEvent(event, token, params, new HashMap<>());
    }

    /** Revenue event; revenue is in currency units. */
    public boolean reportWithRevenue(String event, String token, String currency, double revenue, String[] params) {
        Map<String, String> map = new HashMap<>();
        map.put("currency", currency == null ? "" : currency);
        // Revenue is sent as its decimal text, e.g. 4.99 gives "4.99" and 5 gives "5.0"; a null
        // currency becomes an empty string.
        map.put("revenue", String.valueOf(revenue));
        return reportGameEvent(event, token, params, map);
    }

    private boolean reportGameEvent(String event, String token, String[] params, Map<String, String> map) {
        // False before init or for a null or empty event name; otherwise the result of the post.
        if (mApplication == null || TextUtils.isEmpty(event)) {
            return false;
        }
        map.put("token", token == null ? "" : token);
        // Params become JSON array text, e.g. {"lv","3"} gives ["lv","3"]; null params give [].
        map.put("params", new JSONArray(Arrays.asList(params == null ? new String[0] : params)).toString());
        return ReporterCenter.getInstance().post(PATH_REPORT_EVENT, event, map);
    }

    /** Sends a raw JSON event at once; usable before initSDKConfig. */
    public void reportJsonToLilithImmediate(String type, String json) {
        // Unlike reportGameEvent, nothing checks init or the type; a null json is sent as empty
        // content.
        Map<String, String> map = new HashMap<>();
        map.put("content", json == null ? "" : json);
        ReporterCenter.getInstance().post(PATH_REPORT_IMMEDIATE, type, map);
    }
}
