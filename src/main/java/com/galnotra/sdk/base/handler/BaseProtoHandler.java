package com.galnotra.sdk.base.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.common.constant.ErrorConstants;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends SDK protocols to the configured host (HttpsEngine, with host failover) and hands the
 * result to the listeners and to {@link #onReceive}.
 * <p>
 * The protocol number picks the path ({@link #getPath}). The server answers HTTP 200 with the
 * envelope {@code {"code":0,"msg":"","data":{...}}} ("ret" is read when "code" is absent);
 * a non-zero code is a business error and is passed on with the data object, if any.
 */
public abstract class BaseProtoHandler {
    private static final String TAG = "BaseProtoHandler";

    /** Protocol numbers of the SDK server. 100 is the activity-lifecycle cmd and is not used. */
    public static final int PROTO_LOGIN = 1;
    public static final int PROTO_BIND = 2;
    public static final int PROTO_SEND_CODE = 3;
    public static final int PROTO_CHECK_ACCOUNT = 4;
    public static final int PROTO_RESET_LOGIN = 5;
    public static final int PROTO_SET_PASSWORD = 6;
    public static final int PROTO_CHANGE_PASSWORD = 7;
    public static final int PROTO_CANCEL_ACCOUNT = 8;
    public static final int PROTO_ACCOUNT_INFO = 9;
    public static final int PROTO_SCAN_CONFIRM = 10;
    public static final int PROTO_HEART_BEAT = 12;
    public static final int PROTO_IDENTIFY = 14;

    /** Account paths by protocol number: /api/v1/account/<name>. */
    private static final String[] ACCOUNT_PATHS = {null, "login", "bind", "send_code", "check", "reset_login",
            "set_password", "change_password", "cancel", "info", "scan_confirm"};

    private static final CopyOnWriteArrayList<ProtoResultListener> LISTENERS = new CopyOnWriteArrayList<>();

    /** Told of every protocol result before the handler's own onReceive. Added once. */
    public static void addProtoResultListener(ProtoResultListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    /** The path of a protocol on the SDK host; null when the protocol is unknown. */
    protected String getPath(int protocol) {
        if (protocol == PROTO_HEART_BEAT) {
            return "/api/v1/compliance/heartbeat";
        }
        return protocol > 0 && protocol < ACCOUNT_PATHS.length ? "/api/v1/account/" + ACCOUNT_PATHS[protocol] : null;
    }

    /**
     * Posts the protocol off the calling thread. {@code params} comes back unchanged as the
     * request attributes of the result.
     */
    protected void sendHttpsRequest(final int protocol, final Map<String, String> params, final Bundle extra) {
        ThreadManager.getInstance().getShortTaskExecutor().execute(() -> sendNow(protocol, params, extra));
    }

    private void sendNow(final int protocol, final Map<String, String> params, final Bundle extra) {
        String path = getPath(protocol);
        if (TextUtils.isEmpty(path)) {
            LLog.re(TAG, "no path for protocol " + protocol);
            deliver(protocol, params, extra, false, ErrorConstants.ERR_UNKNOWN_PROTOCOL, null, null);
            return;
        }
        boolean started;
        final boolean[] answered = {false};
        try {
            started = HttpsEngine.getInstance().postHttpsRequestAsync(path, params, extra,
                    new HttpsEngine.HttpRequestListener() {
                        @Override
                        public void onSuccess(int responseCode, String message, Bundle bundle) {
                            answered[0] = true;
                            onBody(protocol, params, extra, message);
                        }

                        @Override
                        public void onFail(int responseCode, Exception exception, Bundle bundle) {
                            answered[0] = true;
                            LLog.w(TAG, "protocol " + protocol + " failed: " + responseCode, exception);
                            deliver(protocol, params, extra, false, responseCode, null, null);
                        }
                    });
        } catch (RuntimeException e) {
            LLog.re(TAG, "protocol " + protocol + " failed", e);
            started = false;
        }
        if (!started && !answered[0]) {
            // The engine refused the request (no host or no path) without telling the listener.
            deliver(protocol, params, extra, false, -1, null, null);
        }
    }

    private void onBody(int protocol, Map<String, String> params, Bundle extra, String body) {
        JSONObject root;
        try {
            root = new JSONObject(body == null ? "" : body);
        } catch (Exception e) {
            LLog.re(TAG, "protocol " + protocol + ": body is not JSON");
            deliver(protocol, params, extra, false, ErrorConstants.ERR_BAD_RESPONSE, null, null);
            return;
        }
        int code = root.has("code") ? root.optInt("code", ErrorConstants.ERR_BAD_RESPONSE)
                : root.optInt("ret", ErrorConstants.ERR_BAD_RESPONSE);
        JSONObject data = root.optJSONObject("data");
        boolean ok = code == 0;
        if (ok && data == null) {
            data = new JSONObject();
        }
        if (!ok) {
            LLog.w(TAG, "protocol " + protocol + " answered code " + code + " " + root.optString("msg"));
        }
        deliver(protocol, params, extra, ok, code, data, root);
    }

    private void deliver(int protocol, Map<String, String> params, Bundle extra, boolean ok, int code,
                         JSONObject data, JSONObject root) {
        for (ProtoResultListener l : LISTENERS) {
            try {
                l.onComplete(protocol, params, extra, ok, code, data, root);
            } catch (RuntimeException e) {
                LLog.re(TAG, "result listener failed", e);
            }
        }
        try {
            onReceive(protocol, params, extra, ok, code, data);
        } catch (RuntimeException e) {
            LLog.re(TAG, "onReceive failed for protocol " + protocol, e);
        }
    }

    /**
     * @param bodyObj the envelope's data object: non-null on success; on failure the server's
     *                data (may be null)
     */
    protected abstract void onReceive(int protocol, Map<String, String> requestAttrs, Bundle bundleAttrs,
                                      boolean bSuccess, int errCode, JSONObject bodyObj);

    /** Internal cmd = protocol number; args: success, errCode, request, response. */
    protected void notifyObservers(int protocol, boolean success, int errCode, Map<String, String> request,
                                   JSONObject response) {
        Observables.getInternal().notifyCmd(protocol, success, errCode, request, response);
    }

    public interface ProtoResultListener {
        void onComplete(int cmd, Map<String, String> requestAttrs, Bundle extra, boolean bSuccess, int errCode,
                        JSONObject data, JSONObject result);
    }
}
