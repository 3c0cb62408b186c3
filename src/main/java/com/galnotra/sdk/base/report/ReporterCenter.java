/*
 * Builds and sends two kinds of report through HttpsEngine: client logs, which merge device and
 * app tag fields, common app fields, a type, a JSON content and a timestamp, and account events,
 * which carry an event name, app id, timestamp, uid and extra fields. reportRegister and
 * reportLogin store the user's uid in a shared volatile field that later client logs pick up as
 * app_uid. Event sends are queued on ThreadManager's short task executor, and a failed send is
 * only logged.
 */
package com.galnotra.sdk.base.report;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.ConfigParams;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Client logs (POST {@link #PATH_CLIENT_LOG}: type, content (JSON), the common and tag fields) and
 * the SDK's own account events (POST LilithSDK.PATH_REPORT_EVENT: event, app_id, timestamp,
 * app_uid and the event's fields).
 */
public class ReporterCenter {
    private static final String TAG = "ReporterCenter";
    public static final String PATH_CLIENT_LOG = "/sdk/log/client";

    private static final ReporterCenter INSTANCE = new ReporterCenter();

    /** The uid of the last login or registration; "" before any. */
    private volatile String appUid = "";

    private ReporterCenter() {
    }

    public static ReporterCenter getInstance() {
        return INSTANCE;
    }

    /** Fields that describe the device and the app. */
    public Map<String, String> getSLSTagParam(Context context) {
        Map<String, String> map = new HashMap<>();
        // String.valueOf turns a null Build field into the text "null", so the map never holds a
        // null value here.
        map.put("device_model", String.valueOf(Build.MODEL));
        map.put("device_brand", String.valueOf(Build.BRAND));
        map.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        map.put("platform", "android");
        // Without a context only the four device fields are present.
        if (context != null) {
            map.put("package_name", context.getPackageName());
            map.put("sdk_version", AppUtils.getSDKVersionName(context));
            try {
                // A null versionName becomes "null"; a failed package lookup still sets
                // app_version, to an empty string.
                map.put("app_version", String.valueOf(
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
            } catch (Exception ignored) {
                map.put("app_version", "");
            }
        }
        return map;
    }

    /** Fields every client log carries: app, game and current uid. */
    public Map<String, String> getSLSCommonParam() {
        ConfigParams config = SDKRuntime.getInstance().getConfigParamsInfo();
        Map<String, String> map = new HashMap<>();
        map.put("app_id", config.getAppId() == null ? "" : config.getAppId());
        map.put("game_id", config.getGameId() == null ? "" : config.getGameId());
        // Empty until a register or login event has been reported, so logs before that carry an
        // empty uid.
        map.put("app_uid", appUid);
        return map;
    }

    /** Sends one client log; blocks until the server answered. */
    public void sendClientLog(String type, Map<String, String> content) {
        // A null or empty type sends nothing.
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // Later puts win on a shared key: common fields overwrite tag fields, then type, content
        // and timestamp overwrite both.
        Map<String, String> params = new HashMap<>(getSLSTagParam(SDKRuntime.getInstance().getApplicationContext()));
        params.putAll(getSLSCommonParam());
        params.put("type", type);
        // A null content is sent as "{}"; e.g. {k=v} becomes {"k":"v"}.
        params.put("content", new JSONObject(content == null ? new HashMap<>() : content).toString());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        HttpsEngine.getInstance().postHttpsRequestAsync(PATH_CLIENT_LOG, params, new HttpsEngine.HttpRequestListener() {
            @Override
            public void onSuccess(int responseCode, String message, Bundle extra) {
            }

            @Override
            public void onFail(int responseCode, Exception exception, Bundle extra) {
                // The failure is only logged; the log is not sent again.
                LLog.w(TAG, "client log " + type + " not sent: " + responseCode);
            }
        });
    }

    public void reportRegister(User user) {
        reportAccountEvent("sdk_register", user);
    }

    public void reportLogin(User user) {
        reportAccountEvent("sdk_login", user);
    }

    /** The end of a login flow: step, login type code, uid, message and whether it registered. */
    public void reportEndLogin(int step, int loginType, String uid, String msg, boolean isNewReg) {
        Map<String, String> map = new HashMap<>();
        map.put("step", String.valueOf(step));
        map.put("login_type", String.valueOf(loginType));
        // A null uid or msg becomes empty so the map holds no null values.
        map.put("app_uid", uid == null ? "" : uid);
        map.put("msg", msg == null ? "" : msg);
        // Sent as the text "true" or "false".
        map.put("is_reg", String.valueOf(isNewReg));
        reportEvent("sdk_end_login", map);
    }

    private void reportAccountEvent(String event, User user) {
        // A null user sends nothing and leaves the stored uid unchanged.
        if (user == null) {
            return;
        }
        // Stored before sending, so client logs use this uid from now on even if the event itself
        // fails.
        appUid = String.valueOf(user.getAppUid());
        // A user without a login type reports the code of TYPE_NONE.
        LoginType type = user.getLoginType() != null ? user.getLoginType() : LoginType.TYPE_NONE;
        Map<String, String> map = new HashMap<>();
        map.put("app_uid", appUid);
        map.put("login_type", String.valueOf(type.getLoginType()));
        reportEvent(event, map);
    }

    public void reportEvent(String event, Map<String, String> fields) {
        post(LilithSDK.PATH_REPORT_EVENT, event, fields);
    }

    /**
     * Posts an event (event, app_id, timestamp, app_uid of the current user unless given, the
     * fields) to a report path off the calling thread; false when it could not be queued.
     */
    public boolean post(String path, String event, Map<String, String> fields) {
        // Copying keeps the caller's map unchanged; the puts below then overwrite any event,
        // app_id or timestamp key in fields. A null fields map throws here, outside the try, so
        // callers must pass a map.
        final Map<String, String> params = new HashMap<>(fields);
        params.put("event", event == null ? "" : event);
        params.put("app_id", getSLSCommonParam().get("app_id"));
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        User user = UserManager.getInstance().getCurrentUser();
        // An app_uid given in fields, as every report method in this class sets, wins over the
        // current user's; with neither, no app_uid is sent.
        if (!params.containsKey("app_uid") && user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
        }
        try {
            // The request starts on the executor thread; true means only that the task was
            // accepted, not that the server got the event.
            ThreadManager.getInstance().getShortTaskExecutor().execute(() ->
                    HttpsEngine.getInstance().postHttpsRequestAsync(path, params,
                            new HttpsEngine.HttpRequestListener() {
                                @Override
                                public void onSuccess(int responseCode, String message, Bundle extra) {
                                    LLog.d(TAG, "event sent " + event);
                                }

                                @Override
                                public void onFail(int responseCode, Exception exception, Bundle extra) {
                                    LLog.w(TAG, "event " + event + " not sent: " + responseCode);
                                }
                            }));
            return true;
        } catch (RuntimeException e) {
            LLog.e(TAG, "event " + event + " not queued", e);
            return false;
        }
    }
}
