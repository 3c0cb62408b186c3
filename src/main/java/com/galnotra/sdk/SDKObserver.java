package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.base.observer.BaseObserver;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

/**
 * Public SDK events for the game. Added to Observables.getPublic(); the SDK fires an event with
 * Observables.getPublic().notifyCmd(CMD_xxx, args...) using the argument lists given below, and
 * each callback is delivered on the main thread. Every callback is a no-op by default.
 */
public abstract class SDKObserver extends BaseObserver {

    /** args: long appUid, String appToken, LoginType type (the bundle extra is always null) */
    public static final int CMD_LOGIN_FINISH = 201;
    /** args: LoginType type, int errCode */
    public static final int CMD_LOGIN_FAILED = 202;
    /** args: boolean success, long appUid, String appToken, LoginType type */
    public static final int CMD_BIND_FINISH = 203;
    /** args: long appUid, String appToken, LoginType type */
    public static final int CMD_SWITCH_ACCOUNT_FINISH = 204;
    /** args: boolean success, int errCode, int priceCents, String itemId, PayType payType */
    public static final int CMD_PAY_FINISH = 205;
    /** args: boolean accepted */
    public static final int CMD_PROTOCOL_VIEW = 206;
    /** no args */
    public static final int CMD_APP_TOKEN_INVALID = 207;
    /** args: String oldAppToken, long appUid, String newAppToken, int refreshType */
    public static final int CMD_APP_TOKEN_REFRESHED = 208;

    @Override
    protected void onUpdate(final int cmd, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(cmd, args);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> dispatch(cmd, args));
        }
    }

    private void dispatch(int cmd, Object[] args) {
        switch (cmd) {
            case CMD_LOGIN_FINISH:
                onLoginFinish((Long) args[0], (String) args[1], (LoginType) args[2], null);
                break;
            case CMD_LOGIN_FAILED:
                onLoginFailed((LoginType) args[0], (Integer) args[1]);
                break;
            case CMD_BIND_FINISH:
                onBindFinish((Boolean) args[0], (Long) args[1], (String) args[2], (LoginType) args[3]);
                break;
            case CMD_SWITCH_ACCOUNT_FINISH:
                onSwitchAccountFinish((Long) args[0], (String) args[1], (LoginType) args[2]);
                break;
            case CMD_PAY_FINISH:
                onPayFinish((Boolean) args[0], (Integer) args[1], (Integer) args[2], (String) args[3],
                        (PayType) args[4]);
                break;
            case CMD_PROTOCOL_VIEW:
                userDoInProtocolView((Boolean) args[0]);
                break;
            case CMD_APP_TOKEN_INVALID:
                onAppTokenInvalid();
                break;
            case CMD_APP_TOKEN_REFRESHED:
                onAppTokenRefreshed((String) args[0], (Long) args[1], (String) args[2], (Integer) args[3]);
                break;
            default:
                // other public commands (e.g. 13 heartbeat) have no callback here
                break;
        }
    }

    public void onLoginFinish(long appUid, String appToken, LoginType type) {
    }

    public void onLoginFinish(long appUid, String appToken, LoginType type, String bundleExtra) {
        onLoginFinish(appUid, appToken, type);
    }

    public void onLoginFailed(LoginType type, int errCode) {
    }

    public void onBindFinish(boolean success, long appUid, String appToken, LoginType type) {
    }

    public void onSwitchAccountFinish(long appUid, String appToken, LoginType type) {
    }

    public void onPayFinish(boolean success, int errCode, int price, String itemId, PayType payType) {
    }

    public void userDoInProtocolView(boolean accepted) {
    }

    protected void onAppTokenInvalid() {
    }

    protected void onAppTokenRefreshed(String oldAppToken, long appUid, String refreshedAppToken, int refreshType) {
    }
}
