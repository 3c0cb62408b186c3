/*
 * Runs a periodic anti-addiction heartbeat for the logged-in user and turns server replies into
 * callback results and public notifications. onCreate registers two internal observers: an
 * identity-status change calls onAbusePreventionStateChanged, which checks region and login and
 * starts a Timer task, and each heartbeat reply is parsed by mHeartBeatObserver. The timer task
 * sends the user's uid, token and language every 60 seconds, throttled by isTimeEnabled. Replies
 * are mapped to a HeartBeatType and passed to the single HeartBeatCallback and to public observers
 * under command 13; cancelTask stops the timer task.
 */
package com.galnotra.sdk.compliance.abuse;

import com.galnotra.sdk.account.AccountService;
import com.galnotra.sdk.base.config.CommonSwitchManager;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.handler.HandlerFactory;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.base.spi.ServiceManager;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.CommonSwitchType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.compliance.identify.handler.HeartBeatHandler;
import com.galnotra.sdk.compliance.identify.observer.HeartBeatObserver;
import com.galnotra.sdk.compliance.identify.observer.IdentifyObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 心跳管理器
 *
 */
public class HeartBeatManager {

    private static final String TAG = "HeartBeatManager";
    /**
     * Created eagerly when the class loads; getInstance returns this object.
     */
    private static final HeartBeatManager sInstance = new HeartBeatManager();
    /**
     * One Timer thread runs the heartbeat task; cancelTask cancels only the task, so the same
     * Timer can schedule a new one later.
     */
    private final Timer mTimer = new Timer();
    /**
     * Non-null while a heartbeat task is scheduled; resumeTask relies on this to avoid stacking a
     * second task.
     */
    private TimerTask mTimerTask;
    /**
     * 心跳回调
     */
    private volatile HeartBeatCallback heartBeatCallback;
    /**
     * 最後一次发送心跳包的时间
     */
    private long lastTimeMillis = 0;

    /**
     * 两次发送心跳包的最小间隔
     */
    private static final long MIN_HEARTBEAT_INTERVAL = 500;

    /**
     * 实名状态变化
     */
    private final IdentifyObserver mIdentifyObserver = new IdentifyObserver() {
        @Override
        protected void onSuccess(int cmd, int errCode, Map<String, String> request) {
            // 实名&防沉迷状态发生变化
            onAbusePreventionStateChanged();
        }
    };

    /**
     * 心跳包请求回调
     */
    private final HeartBeatObserver mHeartBeatObserver = new HeartBeatObserver() {
        // Runs for every heartbeat reply; on success the reply is checked for can_play, then
        // age_limit, then online_limit.
        @Override
        protected void onRequestCallback(boolean bSuccess, int errcode, Map<String, String> requestAttr, JSONObject response) {
            LLog.d(TAG, "heartbeat response = " + response);
            if (bSuccess) {
                AccountService accountService = ServiceManager.getInstance().get(AccountService.class);
                User currentUser = null;
                if (accountService != null) {
                    currentUser = accountService.getCurrentUser();
                }
                boolean canPlay = true;
                // canPlay stays true when the key is absent, and is stored on the user only when
                // one is logged in.
                if (response.has("can_play")) {
                    canPlay = response.optBoolean("can_play", true);
                    if (currentUser != null) {
                        LLog.i("Heartbeat", "[updateUserInfo]" + currentUser.getAppUid() + " canPlay: " + canPlay);
                        currentUser.userInfo.setCanPlay(canPlay);
                    }
                }
                // 有年龄限制
                if (response.has("age_limit") && !SDKConfig.INSTANCE.isForeign()
                        && currentUser != null && currentUser.userInfo.isIdentified()) {
                    // age_limit is honoured only for domestic builds and identified users; a value
                    // of 0 falls through to the online_limit handling.
                    int ageLimit = response.optInt("age_limit");
                    if (ageLimit != 0) {
                        handleHeartbeatSuccess(HeartBeatType.TYPE_AGE_LIMIT, ageLimit, canPlay);
                        // Returning here means an age-limit reply never also reports an
                        // online_limit type.
                        return;
                    }
                }
                if (response.has("online_limit")) {
                    String onlineLimit = response.optString("online_limit", "normal");
                    switch (onlineLimit) {
                        case "children_forbidden":
                            handleHeartbeatSuccess(HeartBeatType.TYPE_CHILDREN_FORBIDDEN, 0, canPlay);
                            break;
                        case "children_timeout":
                            handleHeartbeatSuccess(HeartBeatType.TYPE_CHILDREN_TIMEOUT, 0, canPlay);
                            break;
                        case "guest_timeout":
                            handleHeartbeatSuccess(HeartBeatType.TYPE_GUEST_TIMEOUT, 0, canPlay);
                            break;
                        case "normal":
                            handleHeartbeatSuccess(HeartBeatType.TYPE_NORMAL, 0, canPlay);
                            break;
                        // An unrecognised value only logs, so neither the callback nor the public
                        // observers hear about this reply.
                        default:
                            LLog.i(TAG, "unknown heartbeat type: " + onlineLimit);
                    }
                }
            } else {
                // Any failed request, whatever the error code, goes to onError and a false
                // notification.
                LLog.re(TAG, "heartbeat request failed, " + response);
                handleHeartbeatError();
            }
        }
    };

    public static HeartBeatManager getInstance() {
        return sInstance;
    }

    private HeartBeatManager() {

    }

    /**
     * The warning is logged whenever the new callback differs from the current one, including the
     * first assignment; the new one replaces it either way.
     */
    public void setHeartBeatCallback(HeartBeatCallback callback) {
        if (this.heartBeatCallback != callback) {
            LLog.w(TAG, "setHeartBeatCallback: already set");
        }
        this.heartBeatCallback = callback;
    }

    private void handleHeartbeatSuccess(HeartBeatType type, int ageLimit, boolean canPlay) {
        // Copied to a local so the null check and the call use the same callback even if another
        // thread replaces it.
        HeartBeatCallback callback = this.heartBeatCallback;
        if (callback != null) {
            callback.onResult(type, ageLimit);
        }
        // Public observers get command 13 with success true, the type and canPlay;
        // handleHeartbeatError sends the same command with only false.
        Observables.getPublic().notifyCmd(13, true, type, canPlay);
    }

    private void handleHeartbeatError() {
        HeartBeatCallback callback = this.heartBeatCallback;
        if (callback != null) {
            callback.onError();
        }
        Observables.getPublic().notifyCmd(13, false);
    }

    /**
     * 通知防沉迷状态发生变化
     */
    public void onAbusePreventionStateChanged() {
        LLog.d(TAG, "onAbusePreventionStateChanged: ");
        // Vietnam users who are already identified, and foreign builds outside Vietnam, get no
        // heartbeat; otherwise a logged-in user is needed.
        if (isVietnam() && isIdentified()) {
            LLog.d(TAG, "vietnam already identify");
            return;
        }
        if (SDKConfig.INSTANCE.isForeign() && !isVietnam()) {
            LLog.d(TAG, "abroad but not vietnam");
            return;
        }
        AccountService accountService = ServiceManager.getInstance().get(AccountService.class);
        if (accountService == null || accountService.getCurrentUser() == null) {
            return;
        }
        resumeTask();
    }

    /**
     * 开始执行任务
     */
    private void resumeTask() {
        // Repeated state changes while a task is scheduled do nothing, so only one heartbeat task
        // runs at a time.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendHeartbeatReq();
                }
            };
            // The first request goes out at once, then every 60,000 ms at a fixed rate.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 60 * 1000);
        }
    }

    /**
     * 取消正在执行的任务
     */
    public void cancelTask() {
        LLog.d(TAG, "cancelTask: ");
        try {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                // Clearing the field lets the next resumeTask schedule a fresh task.
                mTimerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳包
     */
    private void sendHeartbeatReq() {
        try {
            // Runs closer than 500 ms to the previous one are dropped, such as runs a fixed-rate
            // timer fires back to back to catch up after a delay.
            if (!isTimeEnabled()) {
                LLog.d(TAG, "onAbusePreventionStateChanged: isTimeEnabled");
                return;
            }
            Map<String, String> params = new HashMap<>();
            AccountService accountService = ServiceManager.getInstance().get(AccountService.class);
            // A missing account service or user ends this run quietly; the timer keeps firing.
            if (accountService == null) {
                return;
            }
            User currentUser = accountService.getCurrentUser();
            if (currentUser == null) {
                return;
            }
            params.put("app_uid", String.valueOf(currentUser.getAppUid()));
            params.put("app_token", currentUser.getAppToken());
            // lang is VIETNAM only when both the Vietnam switch and the Vietnam area hold,
            // otherwise CN.
            if (isVietnam()) {
                params.put("lang", "VIETNAM");
            } else {
                params.put("lang", "CN");
            }
            HandlerFactory.get(HeartBeatHandler.class).sendAbusePreventionHeartBeat(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 两次检测是否都间隔了 MIN_HEARTBEAT_INTERVAL时间
     *
     */
    protected boolean isTimeEnabled() {
        long currentTime = System.currentTimeMillis();
        // Strictly greater than: with lastTimeMillis 10000, a time of 10500 is refused while 10501
        // is accepted and becomes the new last time.
        if (currentTime - lastTimeMillis > MIN_HEARTBEAT_INTERVAL) {
            lastTimeMillis = currentTime;
            return true;
        }
        return false;
    }

    /**
     * 判断是否是越南版本
     */
    public boolean isVietnam() {
        //如果当前不是越南版本，则直接返回false
        if (!CommonSwitchManager.commonSwitchValid(CommonSwitchType.TYPE_IS_VIETNAM)) {
            LLog.e(TAG, "Not Vietnam Version");
            return false;
        }

        //判断是否是越南用户
        if (AreaCodeType.TYPE_VIETNAM != SDKConfig.INSTANCE.getArea()) {
            LLog.e(TAG, "AreaCodeType Not Vietnam");
            return false;
        }
        return true;
    }

    /**
     * 判断是否实名
     */
    public boolean isIdentified() {
        // False when there is no account service or no logged-in user.
        AccountService accountService = ServiceManager.getInstance().get(AccountService.class);
        if (accountService == null) {
            return false;
        }
        User currentUser = accountService.getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        return currentUser.userInfo.isIdentified();
    }

    /**
     * Must be called before heartbeats can start, since state changes and replies arrive only
     * through these observers; onDestroy removes both.
     */
    public void onCreate() {
        LLog.d(TAG, "start HeartBeatManager");
        Observables.getInternal().addObserver(mIdentifyObserver);
        Observables.getInternal().addObserver(mHeartBeatObserver);
    }

    public void onDestroy() {
        Observables.getInternal().deleteObserver(mIdentifyObserver);
        Observables.getInternal().deleteObserver(mHeartBeatObserver);
    }
}
