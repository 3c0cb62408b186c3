/*
 * Bridges a Cocos2d-x game's platform layer (DTPlatform) to the SDK. It starts SDK initialization,
 * forwards activity lifecycle events, and turns string commands from the game's Lua side (through
 * getParam and doExtra) into login, binding, payment, customer service, sharing, permission and
 * network diagnosis calls. Static doSdkInit must run first to create sdkInstance;
 * doSdkInitWithConfig then configures it asynchronously. Lifecycle forwarding and event reports do
 * nothing until the static isInitialized flag turns true in initSuccess. Results go back to Lua
 * through config.getTools().SDKFireEventToLua, and dealGameData caches role data in accountJO and
 * commonJO, which later reports and the VIP URL reuse.
 */
package org.cocos2dx.platform;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.farlightgames.dgame.gp.apac.R;
import com.galnotra.sdk.CustomerServiceInterface;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.base.model.LLHConfiguration;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.LLHLogLevel;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.constant.PublisherType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.llhdiagnosis.LLHDiagnosisConfiguration;
import com.galnotra.sdk.llhdiagnosis.LLHDiagnosisCredential;
import com.galnotra.sdk.llhdiagnosis.LLHDiagnosisUserInfo;
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosis;
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosisCallback;
import com.galnotra.sdk.special.uiless.LilithUILess;
import com.tencent.bugly.agent.GameAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.sdk.DTFileLog;
import org.cocos2dx.sdk.DTPlatform;
import org.cocos2dx.sdk.DTSDKParam;
import org.cocos2dx.sdk.DTTools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.dgame.DGameMainActivity;
import sh.lilith.dgame.DGameShare;

/**
 * Initialization state and the SDK handle are static, so they outlast activity re-creation within
 * one process. The paying flag and the cached role JSON belong to each instance.
 */
public class LilithPlatform extends DTPlatform {

    /**
     * Set true only in initSuccess and never cleared. It gates lifecycle forwarding, opening the
     * login screen and both event report methods.
     */
    private static boolean isInitialized = false;
    /**
     * Created by doSdkInit, which must run before any instance method that calls through this
     * field.
     */
    private static LilithSDK sdkInstance;
    private String roleName;
    /**
     * Static copy of the composite role id built in dealGameData (server id shifted left 45 bits,
     * ORed with uuid), so it can be read without an instance.
     */
    public static String s_roleId;
    /**
     * True from a started payment until onPayFinish. While it is set, purchase refuses to start a
     * new order.
     */
    private boolean inPaying;
    private boolean isInitializing;
    /**
     * Holds open_id, server_id and role_id of the current role, built by dealGameData, and is null
     * until then. reportEvent uses it as the third event value, and getUrlInfo reads the role and
     * server from it.
     */
    private JSONObject accountJO;
    /**
     * Default payload of four event values built by dealGameData. reportEvent substitutes it when
     * it is called with an empty param.
     */
    private JSONObject commonJO;

    /**
     * ISO 4217 code attached to purchase revenue. querySkuItemDetails replaces it with the
     * currency the store reports.
     */
    public static String s_currentPayCurrency = "USD";
    public static void SetPayCurrency(String currency){
        Log.d("SetPayCurrency",currency);
        LilithPlatform.s_currentPayCurrency = currency;
    }
    /**
     * Price of the last started order in hundredths of the currency unit, as sent by purchase. It
     * is also persisted under recentlyPayPrice so onPayFinish can recover it after a restart.
     */
    public static float s_recentlyPayPrice;

    /**
     * Runs the base setup first, then registers this adapter under DTSDKParam.LILITH_ID_TW_CBT and
     * sets the log tag.
     */
    @Override
    public void Init() {
        super.Init();
        this.setID(DTSDKParam.LILITH_ID_TW_CBT);
        this.LogTag = "Lilith";
    }

    /**
     * Receives SDK callbacks. It is registered only in initSuccess, and each callback passes the
     * result on to the game tools or to Lua, then logs or reports it.
     */
    private final SDKObserver sdkObserver = new SDKObserver() {

        /**
         * 登录状态
         * @param appUid 角色ID
         * @param appToken 角色token （其它游戏操作验证变量）
         * @param type 用户以什么登录进入游戏
         * @param bundleExtra 携带额外或第三方参数
         */
        @Override
        public void onLoginFinish(long appUid, String appToken, LoginType type, String bundleExtra) {
            super.onLoginFinish(appUid, appToken, type, bundleExtra);
            {
                // The token and uid go to the game tools before the success report, so the game
                // holds the new identity as soon as login finishes.
                config.getTools().setUserID(true,appToken,String.valueOf(appUid));

                log("onLoginFinish");
                log("appUid:" + appUid);
                reportJsonToLilithImmediate_WithParam("sdk_login_success","app_uid",String.valueOf(appUid));
            }
        }

        @Override
        public void onLoginFailed(LoginType type, int errCode) {
            log("onLoginFailed");
            log("errCode:" + errCode);
            reportJsonToLilithImmediate_WithParam("sdk_login_failed","err_code",String.valueOf(errCode));
        }

        @Override
        public void onBindFinish(boolean success, long appUid, String appToken, LoginType type) {
        	// Lua gets the login type's name on success, or the literal text failed, under the
        	// same onSDKBindFinish event.
        	if(success){
        	   	log("onBindFinish Success->"+type.toString());
        	   	config.getTools().SDKFireEventToLua("onSDKBindFinish",type.toString());
        	}	   	
        	else{
        	   	log("onBindFinish fail");
        	   	config.getTools().SDKFireEventToLua("onSDKBindFinish","failed");
        	}
        }
        
        @Override
        public void onSwitchAccountFinish(long appUid, String appToken, LoginType type) {
            log("onSwitchAccountFinish");
            // A switched account replaces the stored identity the same way a fresh login does, but
            // no analytics event is sent here.
            config.getTools().setUserID(true,appToken,String.valueOf(appUid));
            
        }

        @Override
        public void onPayFinish(boolean bSuccess, int errorCode, int dPrice, String itemID, PayType payType) {
            DTFileLog.Log("payFinish",String.format("bSuccess=%s,errorCode=%d,price=%d",bSuccess?"true":"false",errorCode,dPrice));
            // dPrice arrives in hundredths. A positive dPrice is used as is; otherwise the price
            // saved by purchase is used, reloaded from persistent storage when the static copy is
            // 0, as after a process restart mid-payment. Example: dPrice 0 with a stored 499 gives
            // cost 4.99 in s_currentPayCurrency.
            double cost = 0;
            if(bSuccess){
                if(dPrice > 0){
                    cost = dPrice;
                }else{
                    if(s_recentlyPayPrice <= 0){
                        s_recentlyPayPrice = Cocos2dxHelper.getFloatForKey("recentlyPayPrice",0.f);
                    }
                    cost = s_recentlyPayPrice;
                }
                //分转换为元
                cost *= 0.01;
                DTFileLog.Log("payFinish",String.format("currency=%s,cost=%f",s_currentPayCurrency,cost));

                // Revenue is reported only on success. A failed payment only clears inPaying and
                // logs.
                reportEventPurchase(s_currentPayCurrency,cost);
                config.getTools().purchaseDone();
                // Only the static copy is cleared here. The persisted recentlyPayPrice stays until
                // the next purchase overwrites it.
                s_recentlyPayPrice = 0;
            }
            // Cleared on both success and failure so a later purchase can start.
            inPaying = false;
            log("onPayFinish：");
            log("bSuccess：" + bSuccess);
            log("errorCode：" + errorCode);
            // On failure this logs 0, because cost is set only in the success branch.
            log("dPrice：" + cost);
            log("itemID：" + itemID);
            log("payType：" + payType);
        }


        @Override
        public void userDoInProtocolView(boolean accepted) {
            // Declining the protocol view stores 0 under sdkRightsDisplayWindow. Accepting leaves
            // the stored value unchanged.
            if(!accepted){
                Cocos2dxHelper.setIntegerForKey("sdkRightsDisplayWindow",0);
            }
        }

        @Override
        protected void onAppTokenInvalid() {
            log("onAppTokenInvalid");
            config.getTools().SDKFireEventToLua("AppTokenInvalid","true");
            // 登录态失效，需要重新登录
        }

        @Override
        protected void onAppTokenRefreshed(String oldAppToken, long appUid, String refreshedAppToken, int refreshType) {
            log("onAppTokenRefreshed");
            // The refreshed token replaces the stored one, and the uid is passed again as text.
            config.getTools().setUserID(true,refreshedAppToken,String.valueOf(appUid));
            // 更新客户端 token
        }
    };

    /**
     * doSdkInitWithConfig passes this value as the configuration's environment id.
     */
    public static String parkway_env_id = "YOUR_PARKWAY_ENV_ID";
    public static String parkway_env_id_debug = "YOUR_PARKWAY_ENV_ID_DEBUG";

    /**
     * Sends raw JSON immediately under the given event type. It goes through the SDK singleton
     * accessor, not through sdkInstance.
     */
    static void reportJsonToLilithImmediate(String eventType,String jsonString){
        LilithSDK sdk = LilithSDK.getInstance();
        sdk.reportJsonToLilithImmediate(eventType, jsonString);
    }

    /**
     * The one-argument form always uses the funnel event type.
     */
    static void reportJsonToLilithImmediate(String jsonString){
        LilithSDK sdk = LilithSDK.getInstance();
        sdk.reportJsonToLilithImmediate("funnel", jsonString);
    }

    /**
     * Sends {"action_type": actionName}. A JSONException is ignored, and nothing is sent in that
     * case.
     */
    static void reportJsonToLilithImmediate_JustAction(String actionName){
        try{
            JSONObject jsonAction = new JSONObject();
            jsonAction.put("action_type",actionName);
            reportJsonToLilithImmediate(jsonAction.toString());
        }catch (JSONException e){
        }
    }

    /**
     * Same as the action-only form with one extra string key. If key0 is action_type, put replaces
     * the action name with param0.
     */
    static void reportJsonToLilithImmediate_WithParam(String actionName,String key0,String param0){
        try{
            JSONObject jsonAction = new JSONObject();
            jsonAction.put("action_type",actionName);
            jsonAction.put(key0,param0);
            reportJsonToLilithImmediate(jsonAction.toString());
        }catch (JSONException e){
        }
    }

    /**
     * Runs on every activity creation, before onCreate checks for initialization. It reports
     * open_app with the version code and name, starts crash reporting, and hands the version name
     * to the game tools.
     */
    private void initInActivityonCreate(){
        log("initInActivityonCreate");

        int buglyVersionCode = DTTools.getVersionCode();
        String buglyVersionName = DTTools.getVersionName();
        //上报打开
        try{
            JSONObject jsonAction = new JSONObject();
            jsonAction.put("action_type","open_app");
            jsonAction.put("version_code",buglyVersionCode);
            jsonAction.put("version_name",buglyVersionName);

            reportJsonToLilithImmediate(jsonAction.toString());
        }catch (JSONException e){
            log(e.toString());
        }

        //初始化 bugly
        log("bugly init");

        // Crash reporting starts here whether or not the SDK has finished initializing.
        GameAgent.initCrashReport("YOUR_BUGLY_APP_ID", false);
        log("VersionCode:"+buglyVersionCode);
        config.getTools().setgBundleVersion(buglyVersionName);
    }

    /**
     * Sends the tag and message to the crash reporter as a posted exception entry. This does not
     * make the app crash.
     */
    public static void LogToBugly(String tag,String msg){
        GameAgent.postException(6, "DG-Log", tag, msg, false);
    }


    /**
     * True only when the stored game_res_dir is exactly att/. An unset key reads as empty and
     * gives false. In this mode dealGameData adds prePlatformId to the account JSON.
     */
    private boolean isAttMode(){
        String stringForKey = Cocos2dxHelper.getStringForKey("game_res_dir","");
        if(stringForKey.equals("att/")){
            return true;
        }
        return false;
    }
    /**
     * Maps the stored language code to a Locale. An unset or unknown code falls back to the device
     * default. Example: tw gives Locale.TRADITIONAL_CHINESE.
     */
    static Locale getCurLocale(){
        String _default_language_ = Cocos2dxHelper.getStringForKey("_default_language_","");
        switch (_default_language_) {
            case "cn":
                return Locale.SIMPLIFIED_CHINESE;
            case "tw":
                return Locale.TRADITIONAL_CHINESE;
            case "en":
                return Locale.ENGLISH;
            case "ja":
                return Locale.JAPAN;
            case "ko":
                return Locale.KOREA;
            default:
                return Locale.getDefault();
        }
    }
    /**
     * Must run before anything that touches sdkInstance. It creates the UI-less SDK instance for
     * the application with the device locale, sensor landscape orientation and error-level
     * logging. doSdkInitWithConfig passes getCurLocale separately in its configuration.
     */
    public static void doSdkInit(Application app){
        sdkInstance = LilithSDK.getInstance(LilithUILess.class);
        sdkInstance.init(app);
        sdkInstance.setLocale(Locale.getDefault());
        sdkInstance.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        LLog.setDebug(true, LLHLogLevel.ERROR);
    }
    /**
     * Safe to call repeatedly: once initialized, or while an initialization is under way, it
     * returns at once. The retry button in initFail calls it again.
     */
    private void doSdkInitWithConfig(){
        if (isInitialized || isInitializing) {
            return;
        }
        // Set before the asynchronous call so that a second caller returns early. Only initFail
        // resets it, which allows a retry; after success isInitialized does the guarding.
        isInitializing = true;
        reportJsonToLilithImmediate_JustAction("init_sdk");
        String envId = LilithPlatform.parkway_env_id;

        //初始化SDK
        log("doSdkInitWithConfig:" + envId);
        LLHConfiguration configuration = new LLHConfiguration();
        configuration.setEnvId(envId);
        // Area code and publisher type are fixed values. Only the env id and the locale vary.
        configuration.setAreaCodeType(AreaCodeType.TYPE_ABROAD);
        configuration.setPublisherType(PublisherType.TYPE_FARLIGHT);

        configuration.setLocale(getCurLocale());

        // The callback may run later. Until initSuccess runs, lifecycle forwarding, opening the
        // login screen and event reports do nothing.
        sdkInstance.initSDKConfig(config.getActivity(), configuration, new ParkInitCallback() {
            @Override
            public void initSuccess() {
                //初始化成功，可直接调用登录，以及其它接口
                log("initSuccess");
                reportJsonToLilithImmediate_JustAction("init_sdk_success");

                isInitialized = true;
                // Registered only here, and this point is reached once per process because of the
                // guards above, so the observer is never added twice.
                sdkInstance.addSDKObserver(sdkObserver);



                // When initialization finishes after the activity was created, onCreate has
                // already skipped these reports, so they are made here instead.
                sdkInstance.reportOnCreate(config.getActivity(), true);
                reportFirstOpen();

                //尝试获取mac地址
                String mac = DTTools.getAddress();
                // The address from DTTools becomes the device id in the game tools, and only after
                // that is SDKInit called on them.
                config.getTools().setDeviceID(mac);
                config.getTools().SDKInit();
            }

            @Override
            public void initFail(String error) {
                //初始化失败
                log("initFail:" + error);
                // Reset before the dialog so Retry can pass the guard and start a new attempt.
                // Cancel leaves the SDK uninitialized until openLoginCenter or the sdkInit command
                // calls doSdkInitWithConfig again.
                isInitializing = false;
                reportJsonToLilithImmediate_WithParam("init_sdk_failed","err",error);
                AlertDialog.Builder builder = new AlertDialog.Builder(config.getActivity());
                builder.setMessage(R.string.tip_sdk_init_failed).setPositiveButton(R.string.tip_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doSdkInitWithConfig();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.tip_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });

        config.getActivity().getIntent().getData();
    }

    /**
     * If the SDK is already initialized, for example when the activity is recreated, the create
     * and first-open reports happen here. Otherwise initSuccess makes them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInActivityonCreate();
        if (!isInitialized) return;
        sdkInstance.reportOnCreate(config.getActivity(), true);
        reportFirstOpen();
    }

    /**
     * This hook and the ones below forward to the SDK only after initialization. Events that come
     * earlier are dropped, not queued.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isInitialized) return;
        sdkInstance.reportResume(config.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isInitialized) return;
        sdkInstance.reportPause(config.getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isInitialized) return;
        sdkInstance.reportStop(config.getActivity());
    }

    @Override
    public void onKeyUpEvent(int keyCode, KeyEvent event) {
        if (!isInitialized) return;
        sdkInstance.reportKeyUpEvent(config.getActivity(), keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (!isInitialized) return;
        sdkInstance.reportOnNewIntent(config.getActivity(), intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isInitialized) return;
        sdkInstance.onActivityResult(config.getActivity(), requestCode, resultCode, data);
    }

    /**
     * If the SDK is not initialized, this only starts initialization, unless it is already under
     * way, and returns. No login screen opens until a later call.
     */
    @Override
    public void openLoginCenter() {
        if (!isInitialized) {
            doSdkInitWithConfig();
            return;
        }
        // sdk_login is reported only when a login screen actually opens, not for calls that only
        // start initialization.
        reportJsonToLilithImmediate_JustAction("sdk_login");
        sdkInstance.startLogin(config.getActivity());//登录界面的activity对象
    }

    @Override
    public void exit() {
    }

    @Override
    public void logoff() {
        // No initialization check is made, so doSdkInit must already have run.
        sdkInstance.logout();
    }

    @Override
    public void switchAccount() {
        // With no current user this falls back to openLoginCenter, which may only start
        // initialization.
        if (sdkInstance.queryCurrentUser() != null) {
            sdkInstance.switchOrLinkAccount(config.getActivity());
        } else {
            //无登录信息时打开登录
            openLoginCenter();
        }
    }

    @Override
    public void purchase(String param) {
        // While a payment is pending, the call shows a toast, clears inPaying and returns without
        // paying, so the call after it goes through.
        if (inPaying) {
            log("支付中请稍后再试试！");
            Toast.makeText(config.getContext(), "The previous order was not completed!", Toast.LENGTH_SHORT).show();
            inPaying = false;
            return;
        }
        log("Purchase info:" + param);
        JSONObject jsonObject = new JSONObject();

        // All seven keys are required. getString and getInt throw JSONException when one is
        // missing, which stops the method before any pay state changes. cost is read as an integer
        // in hundredths and widened to float, and itemName is read but not sent.
        try {
            JSONObject jsonObjectParam = new JSONObject(param);
            String name = jsonObjectParam.getString("itemName");//商品名称，不需要
            float cost = jsonObjectParam.getInt("cost") ;//商品价格
            String server = jsonObjectParam.getString("serverid");//游戏服id
            String userId = jsonObjectParam.getString("id");//玩家role id
            String index = jsonObjectParam.getString("item");//商品的index
            String park_env = jsonObjectParam.getString("park_env");//测试还是生产环境
            String order_no = jsonObjectParam.getString("pid");//CP订单号

            // Only server, role, goods and environment go into the SDK's extra JSON. The CP order
            // number is passed to startPay as its own argument.
            jsonObject.put("server_id", server);
            jsonObject.put("role_id", userId);
            jsonObject.put("goods_id", index);
            jsonObject.put("park_env", park_env);

            // The price is saved both in memory and in persistent storage before startPay, so
            // onPayFinish can still find it when the SDK reports no price.
            s_recentlyPayPrice = cost;
            Cocos2dxHelper.setFloatForKey("recentlyPayPrice",s_recentlyPayPrice);
            DTFileLog.Log("startPay",String.format("currency=%s,cost=%f",s_currentPayCurrency,s_recentlyPayPrice));
            //start pay
            sdkInstance.startPay(config.getActivity(), order_no, jsonObject.toString());
            // Set only after startPay returns. A JSONException earlier leaves it unchanged.
            inPaying = true;

        } catch (JSONException e) {
            e.printStackTrace();
            log("Purchase Error!");
        }
    }

    /**
     * Registers a listener that turns four notification codes into Lua events: 1 and 2 set
     * PSPEventRedPoint to true and false, and 3 and 4 do the same for PSPEventPage. Any other code
     * is only logged.
     */
    @Override
    public void initCustomerService(boolean isdebug) {
        //设置调试模式
        sdkInstance.setCustomerServiceDebug(isdebug);
        //初始化CS
        String appId = DTSDKParam.psp_app_id;
        sdkInstance.setUpCustomerService(appId, new CustomerServiceInterface.CustomerServiceListener() {
            @Override
            public void onReceiveNotification(int code) {
                log("=== onReceiveNotification === "+code);
                switch (code){

                    case 1:
                    {
                         //add/dissmis redpoint
                         config.getTools().SDKFireEventToLua("PSPEventRedPoint","true");
                     }break;
                    case 2:{
                        config.getTools().SDKFireEventToLua("PSPEventRedPoint","false");
                    }   break;

                    case 3:{
                        config.getTools().SDKFireEventToLua("PSPEventPage","true");
                    }break;
                    case 4:{
                        config.getTools().SDKFireEventToLua("PSPEventPage","false");
                    }break;

                }
            }
        });

    }

    @Override
    public void openCustomerService(String param) {
        sdkInstance.showCustomerServicePage(param);
    }

    /**
     * Ids strictly between 29000 and 30000 count as QA: 29500 is QA, while 29000 and 30000 are
     * not. Non-numeric input throws NumberFormatException.
     */
    public boolean isQAServer(String serverId){
        Long id = Long.parseLong(serverId);
        if(id > 29000 && id < 30000){
            return true;
        }
        return false;
    }
    /**
     * Every key read with getString is required. A missing one throws JSONException, which is
     * caught, so nothing is reported. The numeric fields must hold decimal integers.
     */
    @Override
    public void dealGameData(String param) {
        //解析角色基本信息并上报

        try {
            JSONObject jsonObject = new JSONObject(param);
            String server = jsonObject.getString("serverid");

            String servername = jsonObject.getString("servername");
            String userid = jsonObject.getString("userid");
            String uuid = jsonObject.getString("uuid");

            String vip = jsonObject.getString("vip");
            String roleName = jsonObject.getString("roleName");

            String level = jsonObject.getString("level");
            String new_player = jsonObject.getString("new_player");
            String guildName = jsonObject.getString("guildName");
            String guilId = jsonObject.getString("guilId");
            String rmb = jsonObject.getString("rmb");
            String serverid = jsonObject.getString("serverid");

            boolean isNewrole = new_player.equals("1");
            RoleInfo roleInfo = new RoleInfo();
            // Packs server and uuid into one long. Example: server 3, uuid 7 gives 3 × 2^45 + 7 =
            // 105553116266503. A uuid below 2^45 keeps the two parts from overlapping.
            Long roleId = Long.parseLong(server) << 45 | Long.parseLong(uuid);
            roleInfo.setRoleId(roleId.toString());//角色id
            roleInfo.setRoleName(roleName);//角色名字
            roleInfo.setLevel(Integer.valueOf(level));//角色等级，必须为int
            roleInfo.setVipLevel(Integer.valueOf(vip));//角色VIP等级，必须为int
            roleInfo.setServerId(Integer.valueOf(server));//服务器id，只能int
            roleInfo.setServerName(servername);//服务器名称
            roleInfo.setGuildId(Integer.valueOf(guilId));//公会ID，只能是int
            roleInfo.setGuildName(guildName);//公会名称
            roleInfo.setBalance(Integer.valueOf(rmb));//虚拟货币余额
            roleInfo.setServerIdForReport(serverid);//用于用户数据上报

            this.roleName = roleName;
            // The name and the packed id are kept for getUrlInfo and for readers of s_roleId.
            this.s_roleId = roleId.toString();
            int step = 0; // 0角色登录 1角色创建
            if (isNewrole) {
                step = 1;
                roleInfo.setCreateRoleTime(System.currentTimeMillis());//角色创建时间
            }
            // Role info is reported before the user check, so it goes out even with no logged-in
            // user. The account and event JSON below need a user.
            sdkInstance.reportRoleInfo(config.getActivity(), step, roleInfo);

            User lilithUser = sdkInstance.queryCurrentUser();
            if (lilithUser == null) {
                return;
            }

            // Example: serverid 29001 gives qa-29001. Any id outside the QA range gets the
            // production prefix.
            String reportServerId = isQAServer(serverid)?("qa-" + serverid):("farlight:global:obt-" + serverid);

            JSONObject accountJO = new JSONObject();
            accountJO.put("open_id", String.valueOf(lilithUser.getAppUid()));
            accountJO.put("server_id", reportServerId);
            accountJO.put("role_id", roleId.toString());


            if(isAttMode()){
                String prePlatformId = jsonObject.optString("prePlatformId");
                log("prePlatformId:"+prePlatformId);
                if(!prePlatformId.isEmpty()){
                    accountJO.put("origin_op_pkg_name",prePlatformId);
                }
            }

            this.accountJO = accountJO;

            // Values 1 to 4 are the server, the role id, the account object and the deep-link
            // query. reportEvent reads them back by these key names.
            JSONObject commonJO = new JSONObject();
            commonJO.put("event_value1", reportServerId);
            commonJO.put("event_value2", roleId.toString());
            commonJO.put("event_value3", accountJO);
            commonJO.put("event_value4", DGameShare.DeepLinkQuery);


            this.commonJO = commonJO;

            // role_login is sent on every call. role_create is sent in addition only when
            // new_player is exactly 1.
            this.reportEvent("role_login", commonJO.toString());

            if (isNewrole) {
                this.reportEvent("role_create", commonJO.toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers string queries from the game. Exact-match keys are tested first and substring keys
     * after them, and their order matters: networkDiagnosis_Utdid is tested before
     * networkDiagnosis, which would also match it. Keys that nothing matches go to the base class.
     */
    @Override
    public String getParam(String extra) {
        log("getParam:" + extra);
        String keyStr = "containsLoginType";
        if ("sdkversion".equals(extra)) {
            return AppUtils.getSDKVersionName(config.getContext());
        }else if("ShouldRequestPermissions".equals(extra)){
            // Without an activity this answers true, so the game treats permissions as still
            // needed.
            DGameMainActivity activity = (DGameMainActivity)config.getActivity();
            if(activity != null){
                return activity.ShouldRequestPermissions()?"true":"false";
            }
            return "true";//默认需要
        }
        else if(extra.contains("checkPermission|")){
            //返回是否已有该权限
            String perName = extra.split("\\|")[1];
            // Expects checkPermission|name with text after the bar. The answer is "true" when the
            // permission need not be requested. An unknown name, or no activity, gives "false".
            DGameMainActivity activity = (DGameMainActivity)config.getActivity();
            if(activity != null){
                if(perName.equals("camera")){
                    return activity.ShouldRequestPermission(Manifest.permission.CAMERA)?"false":"true";
                }else if(perName.equals("read_write_storage")){
                    // From Android 13 on, storage means media images and video; before that it
                    // means external read and write. Either way the answer is "false" only when
                    // both still need requesting, so one granted permission is enough for "true".
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        boolean shouldRequestPermission = activity.ShouldRequestPermission(Manifest.permission.READ_MEDIA_IMAGES) && activity.ShouldRequestPermission(Manifest.permission.READ_MEDIA_VIDEO);
                        return !shouldRequestPermission?"true":"false";
                    }else{
                        boolean shouldRequestPermission = activity.ShouldRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && activity.ShouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return !shouldRequestPermission?"true":"false";
                    }
                }else if(perName.equals("microphone")){
                    return activity.ShouldRequestPermission(Manifest.permission.RECORD_AUDIO)?"false":"true";
                }else if(perName.equals("phone_info")){
                    return activity.ShouldRequestPermission(Manifest.permission.READ_PHONE_STATE)?"false":"true";
                }else{
                    return "false";
                }
            }
            return "false";

        }else if("openPersonalInfolist".equals(extra)){
            // This and the next two keys open SDK screens and always return "true".
            sdkInstance.showPersonalInfo(config.getActivity(),null);
            return "true";
        }else if("openThirdInfolist".equals(extra)){
            sdkInstance.showThirdShareInfo(config.getActivity());
            return "true";
        }else if("showPrivacyPolicy".equals(extra)){
            sdkInstance.startProtocolViewV2Confirm(config.getActivity());
            return "true";
        }
        else if("androidId".equals(extra)){
            return DeviceUtils.getAndroidId(config.getActivity());
        }
        else if("googleAdId".equals(extra)){
            return DeviceUtils.getGoogleAdId(config.getActivity());
        }
        else if("appId".equals(extra)){
            return LilithSDK.getInstance().getAppId();
        }
        else if("lilithId".equals(extra)){
            return LilithSDK.getInstance().queryLilithId();
        }
        else if("appToken".equals(extra)){
            User user = LilithSDK.getInstance().queryCurrentUser();
            // Returns an empty string when no user is logged in.
            return user == null ? "" : user.getAppToken();
        }
        else if("urlInfo".equals(extra)){
            return getUrlInfo();
        }
        else if("getSDKIp".equals(extra)){
            return getSDKIp();
        }
        else if("getIpRegion".equals(extra)){
            return getUserRegion();
        }
        else if(extra.contains(keyStr)){
            // Expects a key such as containsLoginType|phone, and the part after the bar goes to
            // containsLoginType.
            return containsLoginType(extra.split("\\|")[1]);
        }

        else if(extra.contains("networkDiagnosis_Utdid")){
            return LLHNetworkDiagnosis.INSTANCE.getUtdid(config.getActivity());
        }

        else if(extra.contains("networkDiagnosis")){
            return "support";
        }


        return super.getParam(extra);
    }


    /**
     * Runs a named command from the game with one string argument, and unknown names go to the
     * base class. Commands that take JSON parse it inside their own handler, and parse errors are
     * only printed or logged there.
     */
    @Override
    public void doExtra(String functionName, String param) {
        switch (functionName) {
            case "initCustomerService":{
                // Debug mode is turned on only for the exact text true.
                initCustomerService(param.equals("true"));
            } break;
            case "openCustomerService":{
                openCustomerService(param);
            }break;
            case "openLilithVipPage":{
                openLilithVIP(param);
            }break;
            case "initLLHNetworkDiagnosis":{
                doInitLLHNetworkDiagnosis(param);
            }break;
            case "networkDiagnosis_setUtdid":{
                 //只有utdid
                 LLHNetworkDiagnosis_setUtdid(param);
             }break;
            case "networkDiagnosis_setPolicyDomain":{
                LLHNetworkDiagnosis_setPolicyDomain(param);
            }break;
            case "networkDiagnosis_setUserid":{
                LLHNetworkDiagnosis_setUserid(param);
            }break;
            case "networkDiagnosis_test":{
                LLHNetworkDiagnosis_test(param);
            }break;
            case "startBindLoginType":{
                startBindLoginType(param);
            }
            break;
            case "RequestPermissions":{
                DGameMainActivity activity = (DGameMainActivity)config.getActivity();
                if(activity != null){
                    activity.RequestPermissions();
                }
            }break;
            case "ShowRequestPermissionsConfirmDialog":{
                DGameMainActivity activity = (DGameMainActivity)config.getActivity();
                if(config.getActivity() != null){
                    activity.ShowRequestPermissionsConfirmDialog(param);
                }
            }break;
            // type must be present, since share switches on it. The other four fields may be
            // absent and then arrive as null.
            case "share": {
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    share(
                            (String)jsonObject.opt("type"),
                            (String)jsonObject.opt("title"),
                            (String)jsonObject.opt("summary"),
                            (String)jsonObject.opt("filePath"),
                            (String)jsonObject.opt("url")
                    );

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } break;
            case "DTFileLog":{
                DTFileLog.Log("Lua",param);
            }
            break;
            case "DTFileLogEnable":{
                // Only the exact text true enables writing; any other text disables it.
                DTFileLog.setWriteEnabled(param.equals("true"));
            }
            break;

            case "openUrlWithInnerBrowser":{

                LilithSDK.getInstance().startFullScreenBrowserActivity(config.getActivity(),param,0);

            }
            break;
            case "sdkInit":{
                // Lets the game start initialization directly. Calls made after success, or while
                // an attempt is running, return early.
                doSdkInitWithConfig();
            }
            break;
            case "reportHUE":{
                // reportHUE sends param as funnel JSON, while reportClientHUE sends it under the
                // client_event type.
                reportJsonToLilithImmediate(param);
            }break;
            
            case "reportClientHUE":{
                reportJsonToLilithImmediate("client_event",param);
            }break;
            case "querySkuItems":{
                querySkuItemDetails(param);
            }break;
            default:
                super.doExtra(functionName,param);

                break;
        }

    }

    /**
     * Expects {"itemIDs": [...]} whose entries are strings. The SDK callback may run later and
     * fires SkuItemDetails to Lua with success and errCode, plus a goods array when orders come
     * back.
     */
    public void querySkuItemDetails(String param){
        {
            try {
                JSONObject jobj = new JSONObject(param);
                JSONArray itemIDs = jobj.getJSONArray("itemIDs");
                int len = itemIDs.length();
                String[] ids = new String[len];
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    ids[i] = (String) itemIDs.get(i);
                    sb.append(ids[i]);
                }

                Log.d("querySkuItemDetails",sb.toString());
                sdkInstance.querySkuItemDetails(ids, new SDKRemoteCallback() {
                    @Override
                    public void onCallback(boolean success, int errCode, Bundle bundle) {
                        Log.d("querySkuItemDetails","onCallback:" + success +",errCode:"+errCode);
                        try {
                            JSONObject retJobj = new JSONObject();
                            retJobj.put("success",success);
                            retJobj.put("errCode",errCode);
                            String currency = "";
                            // Goods are added only on success, with a google_orders list in the
                            // bundle. Otherwise Lua receives just success and errCode.
                            if(success && bundle != null && bundle.containsKey("google_orders")){
                                List<GoogleOrder> googleOrders = (List<GoogleOrder>)bundle.getSerializable("google_orders");
                                if (googleOrders != null && !googleOrders.isEmpty()) {
                                    JSONArray goodsArray = new JSONArray();
                                    for (GoogleOrder order: googleOrders) {
                                        JSONObject gobj = new JSONObject();
                                        gobj.put("productId",order.getProductId());
                                        DisposableGoods dg = order.getDisposableGoods();
                                        // When several orders carry price data, the currency of
                                        // the last one is kept.
                                        if(dg != null){
                                            //ISO 4217 Code
                                            currency = dg.getPriceCurrencyCode();
                                            // Micros are millionths of the currency unit, so
                                            // dividing by 10000 gives hundredths: 4990000 micros
                                            // becomes 499, the same unit that purchase sends as
                                            // cost.
                                            gobj.put("priceCent",dg.getPriceAmountMicros() / 10000L);
                                            //形如：￥6.00
                                            gobj.put("formattedPrice",dg.getFormattedPrice());
                                        }
                                        goodsArray.put(gobj);
                                    }
                                    retJobj.put("goods",goodsArray);
                                }

                            }
                            Log.d("querySkuItemDetails:",retJobj.toString());
                            config.getTools().SDKFireEventToLua("SkuItemDetails",retJobj.toString());
                            // The pay currency changes only when some order carried a currency
                            // code. The log line below runs either way.
                            if(currency != null && currency.length() > 0){
                                SetPayCurrency(currency);
                                config.getTools().SDKFireEventToLua("SetCurrencyFromSDK",currency);
                            }
                            DTFileLog.Log("SetPayCurrency",currency);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Only QQ and WX are handled, and any other type does nothing. The QQ result callback ignores
     * its result.
     */
    public void share(String type,String title,String summary,String filePath,String url){
        switch (type){
            case "QQ":{
                sdkInstance.qqSharePhoto(config.getActivity(),filePath,"小冰冰传奇", 1, new SDKRemoteCallback() {
                    @Override
                    public void onCallback(boolean success, int errorCode, Bundle errorMsg) {
                    }
                });
            }break;
            case "WX":{
                sdkInstance.wechatSharePhoto(config.getActivity(),1,filePath);
            }break;
        }
    }


    /**
     * Does nothing before initialization. costPrice is in whole currency units, as onPayFinish
     * converts it. A cost of 0 or less also sends a PurchaseZero JSON report with the currency,
     * and the revenue is still reported after it.
     */
    public void reportEventPurchase(String currencyCode,Double costPrice){
        if(!isInitialized) return;
        try {
            if(costPrice <= 0){
                reportJsonToLilithImmediate("PurchaseZero",String.format("{\"platform\":\"android\",\"report_at\":\"onPayFinish\",\"currencyCode\":\"%s\"}",currencyCode));
            }
            boolean ret = sdkInstance.reportWithRevenue("Purchase", "", currencyCode, costPrice, new String[]{String.valueOf(costPrice)});

            DTFileLog.Log("ReportEvent",String.format("Purchase: currency=%s,price=%f,result=%s",currencyCode,costPrice,ret?"true":"false"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Purchase is refused here, so revenue goes only through reportEventPurchase. Other events are
     * dropped before initialization.
     */
    @Override
    public void reportEvent(String eventName, String param){


        if(eventName.equals("Purchase")){
            Log.e("reportEvent","report Purchase Event Pls Use reportEventPurchase()!");
            return;
        }

        if(!isInitialized) return;
        try {
            JSONObject inlineEventObj = new JSONObject();
            // A non-empty param must be a JSON object. An empty one means commonJO is used, or an
            // empty object if dealGameData has not run yet.
            if (!param.equals("")) {
                this.log(param);
                inlineEventObj = new JSONObject(param);
            }

            if (param.equals("")) {
                if (this.commonJO != null) {
                    inlineEventObj = this.commonJO;
                }
            }

            ArrayList<String> paramList = new ArrayList<>();

            // Collects event_value1 to event_value4 in order, and a missing key gives an empty
            // string. Example: {"event_value1":"s1"} with accountJO set gives s1, empty, the
            // accountJO text, empty.
            for (int i = 1; i <= 4; i++) {
                Object objVal = inlineEventObj.opt("event_value" + i);
                if (objVal == null) {
                    paramList.add("");
                    continue;
                }
                paramList.add(objVal.toString());
            }

            // Index 2 is event_value3, the account slot, which falls back to the cached accountJO.
            if (paramList.get(2).equals("") && this.accountJO != null) {
                paramList.set(2, this.accountJO.toString());
            }

            boolean ret = sdkInstance.report(eventName,"",new String[]{paramList.get(0),paramList.get(1),paramList.get(2),paramList.get(3)});

            DTFileLog.Log("ReportEvent",String.format("%s:param1:%s,param2:%s,param3:%s,param4:%s,result=%s",eventName,paramList.get(0),paramList.get(1),paramList.get(2),paramList.get(3),ret?"true":"false"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * session_start goes out every time this runs. First_Open goes out only the first time per
     * install, tracked by a persisted flag that defaults to true. The flag is cleared before the
     * report, so that report is not sent twice.
     */
    private void reportFirstOpen() {
        this.reportEvent("session_start","");
        boolean firstOpen = Cocos2dxHelper.getBoolForKey("event_First_Open",true);
        if (!firstOpen) return;

        Cocos2dxHelper.setBoolForKey("event_First_Open",false);
        this.reportEvent("First_Open","");
    }

    /**
     * Returns an empty string without a user. A null or empty param selects the fixed default
     * base. The query from getUrlInfo is appended directly, so a custom base must already end in ?
     * or &.
     */
    private String getVIPUrl(String param){
        String url = "";
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user == null || user.userInfo == null){
            log("User is NULL");
            return "";
        }
        if(param != null && !param.isEmpty()){
            url = param;
        }else{
            url = "https://vip-test.vendor.example/ingame?" ;
        }
        String UrlInfo = getUrlInfo();
        url = String.format("%s%s",url,UrlInfo);
        return url;
    }
    /**
     * Builds a query of SDK, user and role fields joined by &, ending with source=other and no
     * trailing &. Only role_name is URI-encoded; the other values are inserted as they are. The
     * role fields stay empty until dealGameData has set accountJO.
     */
    private String getUrlInfo(){
        StringBuilder info = new StringBuilder();
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user == null || user.userInfo == null){
            log("User is NULL");
            return "";
        }
        info.append(String.format("vip_sdk_version=%s&", AppUtils.getSDKVersionName(config.getContext())));
        info.append("vip_sdk_platfrom=android&");
        info.append(String.format("locale=%s&",Locale.getDefault()));
        info.append("orientation=landscape&");
        info.append(String.format("vip_id=%s&", LilithSDK.getInstance().queryLilithId()));
        info.append(String.format("app_token=%s&", user.getAppToken()));
        info.append(String.format("app_id=%s&", LilithSDK.getInstance().getAppId()));
        info.append(String.format("app_uid=%s&", Long.toString(user.getAppUid())));
        // Joins the app id and the uid with a hyphen. Example: app id 10 and uid 42 give
        // open_id=10-42.
        info.append(String.format("open_id=%s-%s&", LilithSDK.getInstance().getAppId(),Long.toString(user.getAppUid())));
        if(accountJO != null){
            info.append(String.format("role_id=%s&",accountJO.optString("role_id")));
            info.append(String.format("role_name=%s&",Uri.encode(roleName)));
            info.append(String.format("server_id=%s&",accountJO.optString("server_id")));
        }else{
            info.append(String.format("role_id=%s&",""));
            info.append(String.format("role_name=%s&",""));
            info.append(String.format("server_id=%s&",""));
        }
        info.append("source=other");
        return info.toString();
    }
    /**
     * A user without phone login is sent to phone binding instead of the page. The page opens only
     * when getVIPUrl returns a non-empty URL.
     */
    private void openLilithVIP(String param){
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user == null || !(user.userInfo.containsLoginType(LoginType.TYPE_MOBILE_LOGIN))){//未绑定手机时先绑定
            LilithSDK.getInstance().startBindPhone(config.getActivity());
        }else{
            String urlStr = getVIPUrl(param);
            if(urlStr != ""){
                LilithSDK.getInstance().startFullScreenBrowserActivity(config.getActivity(),urlStr, 1);
            }
        }
    }
    /**
     * Returns an empty string when there is no user or no user info. getUserRegion below works the
     * same way.
     */
    private String getSDKIp(){
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user == null || user.userInfo == null){
            log("User is NULL");
            return "";
        }

        return user.userInfo.getIp();

    }
    private String getUserRegion(){
        User user = LilithSDK.getInstance().queryCurrentUser();
        if(user == null || user.userInfo == null){
            log("User is NULL");
            return "";
        }

        return user.userInfo.getUserRegion();

    }
    /**
     * Maps the name through LoginTypeEnumByStr and asks the current user's info whether it has
     * that type, and no user gives "false". The branches after that only decide what is logged.
     */
    private String containsLoginType(String input){
        User user = LilithSDK.getInstance().queryCurrentUser();
        LoginType loginType = this.LoginTypeEnumByStr(input);
        String ret = "false";
        if(user != null && user.userInfo.containsLoginType(loginType))
        {
            ret = "true";
        }
        if(ret == "false"){
            if(user == null){
                log(String.format("containsLoginType loginType:%s LoginTypeEnum:%s, user is null!",input,loginType.toString()));
            }else{
                log(String.format("containsLoginType loginType:%s LoginTypeEnum:%s, user.userInfo.containsLoginType:%s",input,loginType.toString(),(user.userInfo.containsLoginType(loginType))?"true":"false"));
            }
        }else{
            log("containsLoginType true:");
        }
        return ret;
    }
    /**
     * phone and email start the matching binding flows, and any other value does nothing. Bind
     * results come back through onBindFinish.
     */
    private void startBindLoginType(String param){
        switch(param){
            case "phone":
            {
                LilithSDK.getInstance().startBindPhone(config.getActivity());
            }break;
            case "email":{
                LilithSDK.getInstance().startBindEmailUseSDK(config.getActivity());
            }break;
        }
    }
    /**
     * email and lilith both map to TYPE_LILITH_LOGIN, and phone maps to TYPE_MOBILE_LOGIN.
     * Anything else gives TYPE_NONE.
     */
    private LoginType LoginTypeEnumByStr(String input){
        LoginType ret = LoginType.TYPE_NONE;
        switch(input){
            case "email":
            {
                ret = LoginType.TYPE_LILITH_LOGIN;
            }break;
            case "phone":
            {
                ret = LoginType.TYPE_MOBILE_LOGIN;
            }break;
            case "lilith":{
                ret = LoginType.TYPE_LILITH_LOGIN;
            }break;
        }
        return ret;
    }

    /**
     * Lua chunk template with four quoted strings, escaped by luaString, then extInfo inserted
     * unquoted as the body of a nested table.
     */
    static String LLHNetworkDiagnosis_info_str = "return {trace_id=\"%s\",deviceId=\"%s\",errCode=\"%s\",errMsg=\"%s\", extInfo={%s}}";
    /**
     * The tcpPing extInfo body, with two decimals each, e.g. loss=0.80,min=465.14,max=1012.99.
     */
    static String LLHNetworkDiagnosis_tcpping_str = "loss=%.2f,min=%.2f,max=%.2f,avg=%.2f,stddev=%.2f";

    /**
     * param supplies the credential and user fields. A missing field becomes null through opt. A
     * param that is not valid JSON is only logged, and the SDK is left uninitialized.
     */
    private void doInitLLHNetworkDiagnosis(String param){
        try {
            JSONObject jsonObject = new JSONObject(param);
            String projectStr = (String) jsonObject.opt("project");
            String secretKeyStr = (String) jsonObject.opt("secretKey");
            String endPointStr = (String) jsonObject.opt("endPoint");
            String accessKeyIdStr = (String) jsonObject.opt("accessKeyId");
            String accessKeySecretStr = (String) jsonObject.opt("accessKeySecret");
            LLHDiagnosisCredential builder = new LLHDiagnosisCredential(projectStr,secretKeyStr,endPointStr,accessKeyIdStr,accessKeySecretStr);

            String uidStr = (String) jsonObject.opt("uid");
            String channelStr = (String) jsonObject.opt("channel");
            LLHDiagnosisUserInfo diagnosisUserInfo = new LLHDiagnosisUserInfo(uidStr,channelStr);

            LLHDiagnosisConfiguration configuration = new LLHDiagnosisConfiguration(diagnosisUserInfo);
            LLHNetworkDiagnosis.INSTANCE.init(config.getActivity(), builder, configuration);
            Log.d("LLHNetworkDiagnosis","initFinish!");
        }catch(JSONException exception){
            Log.e("LLHNetworkDiagnosis",exception.toString());
        }

    }
    private void LLHNetworkDiagnosis_setUtdid(String param){
        LLHNetworkDiagnosis.INSTANCE.setUtdid(config.getActivity(),param);
    }
    private void LLHNetworkDiagnosis_setUserid(String param){
        // The id is sent as a one-entry extension map under the key userId.
        Map<String, String> ext = Collections.singletonMap("userId",param);
        LLHNetworkDiagnosis.INSTANCE.updateExtensions(ext);
    }
    private void LLHNetworkDiagnosis_setPolicyDomain(String param){
        LLHNetworkDiagnosis.INSTANCE.setPolicyDomain(param);
    }
    /**
     * type picks the probe and value1 is its target. value2 is the port, used only by tcpPing and
     * 0 when absent. Unknown types do nothing. Each probe answers later through a Lua event named
     * after it.
     */
    private void LLHNetworkDiagnosis_test(String param){
        try {
            Log.d("LLHNetworkDiagnosis",param);
            JSONObject jsonObject = new JSONObject(param);
            String typeStr = (String) jsonObject.opt("type");
            String value1Str = (String) jsonObject.opt("value1");
            int value2Int = jsonObject.optInt("value2");
            switch(typeStr){
                case "http":{
                    LLHNetworkDiagnosis_http(value1Str);
                }break;
                case "ping":{
                    LLHNetworkDiagnosis_ping(value1Str);
                }break;
                case "dns":{
                    LLHNetworkDiagnosis_dns(value1Str);
                }break;
                case "tcpPing":{
                    LLHNetworkDiagnosis_tcpPing(value1Str,value2Int);
                }break;
                case "mtr":{
                    LLHNetworkDiagnosis_mtr(value1Str);
                }break;
            }


        }catch(JSONException exception){
            Log.e("LLHNetworkDiagnosis",exception.toString());
        }
    }

    /**
     * Turns a diagnosis result into a Lua chunk for the game. A null result gives the bare chunk
     * "return". Otherwise the raw JSON is first sent as a net_diagnosis report, and keys that are
     * missing stay empty strings.
     */
    private String LLHNetworkDiagnosis_info(String tag,String callbackResult){
        if(callbackResult == null){
            return "return";
        }
        reportJsonToLilithImmediate("net_diagnosis",callbackResult);
        String trace_id = "";
        String deviceId = "";
        String errCode = "";
        String errMsg = "";
        String extInfo = "";
        try {
            JSONObject jsonObject = new JSONObject(callbackResult);
            if(jsonObject.has("trace_id")){
                trace_id = (String) jsonObject.opt("trace_id");
            }
            if(jsonObject.has("deviceId")){
                deviceId = (String) jsonObject.opt("deviceId");
            }
            if(jsonObject.has("errCode")){
                errCode = (String) jsonObject.opt("errCode");
            }
            if(jsonObject.has("errMessage")){
                errMsg = (String) jsonObject.opt("errMessage");
            }

            // For mtr, an empty paths array with no error code from the SDK becomes errCode -1
            // with a custom message.
            if(tag == "mtr"){
                if(jsonObject.has("paths") && jsonObject.getJSONArray("paths").length() == 0){
                    //paths 为空
                    if(errCode.length() == 0){
                        errCode = "-1";
                        errMsg = "custom err,no paths data";
                    }
                }
            }else if(tag == "tcpPing"){
                //定义自己的tcp ping 类型错误。如果loss >= 10%，则errCode=-101
                //  extInfo={loss=0.8,min=465.14,max=1012.99,avg=705.16,stddev=244.69}
                try {
                    // All five numbers are required. If any is missing, the parse error leaves the
                    // callback as a RuntimeException.
                    double loss = jsonObject.getDouble("loss");
                    double min = jsonObject.getDouble("min");
                    double max = jsonObject.getDouble("max");
                    double avg = jsonObject.getDouble("avg");
                    double stddev = jsonObject.getDouble("stddev");

                    extInfo = String.format(LLHNetworkDiagnosis_tcpping_str,loss,min,max,avg,stddev);
                    // loss is a fraction. Example: 0.8 is at least 0.1, so errCode becomes -101
                    // and errMsg repeats extInfo, while 0.05 keeps the SDK's own code.
                    if(loss >= 0.1f){
                        errCode = "-101";
                        errMsg = extInfo;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        // Example result: return {trace_id="t1",deviceId="d1",errCode="-101",errMsg="loss=0.80,…",
        // extInfo={loss=0.80,…}}, which the game can run as a Lua chunk.
        return String.format(LLHNetworkDiagnosis_info_str,luaString(trace_id),luaString(deviceId),luaString(errCode),luaString(errMsg),extInfo);
    }
    // Escapes text for a double-quoted Lua string.
    private static String luaString(String text){
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return text.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r");
    }
    /**
     * Each probe helper passes the raw result through LLHNetworkDiagnosis_info and fires the chunk
     * to Lua under LLHNetworkDiagnosis_ plus the probe name.
     */
    private void LLHNetworkDiagnosis_http(String param){
        LLHNetworkDiagnosis.INSTANCE.http(param, new LLHNetworkDiagnosisCallback() {
            public void onComplete(String key, String callbackResult) {
                Log.d("LLHNetworkDiagnosis",callbackResult);
                config.getTools().SDKFireEventToLua("LLHNetworkDiagnosis_http",LLHNetworkDiagnosis_info("http",callbackResult));

            }
        });
    }
    private void LLHNetworkDiagnosis_ping(String param){
        LLHNetworkDiagnosis.INSTANCE.ping(param, new LLHNetworkDiagnosisCallback() {
            public void onComplete(String key, String callbackResult) {
                Log.d("LLHNetworkDiagnosis",callbackResult);
                config.getTools().SDKFireEventToLua("LLHNetworkDiagnosis_ping",LLHNetworkDiagnosis_info("ping",callbackResult));
            }
        });
    }
    /**
     * The port comes from value2 of the test command.
     */
    private void LLHNetworkDiagnosis_tcpPing(String param,int port){
        LLHNetworkDiagnosis.INSTANCE.tcpPing(param, port, new LLHNetworkDiagnosisCallback() {
            public void onComplete(String key, String callbackResult) {
                Log.d("LLHNetworkDiagnosis",callbackResult);
                config.getTools().SDKFireEventToLua("LLHNetworkDiagnosis_tcpPing",LLHNetworkDiagnosis_info("tcpPing",callbackResult));

            }
        });
    }

    private void LLHNetworkDiagnosis_mtr(String param){
        LLHNetworkDiagnosis.INSTANCE.mtr(param, new LLHNetworkDiagnosisCallback() {
            public void onComplete(String key, String callbackResult) {
                Log.d("LLHNetworkDiagnosis",callbackResult);
                config.getTools().SDKFireEventToLua("LLHNetworkDiagnosis_mtr",LLHNetworkDiagnosis_info("mtr",callbackResult));

            }
        });
    }
    private void LLHNetworkDiagnosis_dns(String param){
        LLHNetworkDiagnosis.INSTANCE.dns(param, new LLHNetworkDiagnosisCallback() {
            public void onComplete(String key, String callbackResult) {
                Log.d("LLHNetworkDiagnosis",callbackResult);
                config.getTools().SDKFireEventToLua("LLHNetworkDiagnosis_dns",LLHNetworkDiagnosis_info("dns",callbackResult));

            }
        });
    }

}
