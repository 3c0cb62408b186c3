/*
 * Shares a local image file to QQ or WeChat through their SDKs, reading each app id from
 * AndroidResConfig. QQ results come back later through an SDKRemoteCallback: success with code 0
 * and no data, or failure with a code and a bundle holding err_msg, built by fail. WeChat gives
 * only a boolean telling whether the request was handed over; its final outcome is not reported
 * here.
 */
package com.galnotra.sdk.base.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.base.config.AndroidResConfig;
import com.galnotra.sdk.common.util.LLog;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Image sharing through the QQ and WeChat SDKs. The app ids are the build-time settings
 * lilith_sdk_qq_app_id and lilith_sdk_wechat_app_id.
 */
public final class ShareManager {
    private static final String TAG = "ShareManager";
    /** Error message key of a failed share's bundle. */
    private static final String KEY_ERR_MSG = "err_msg";
    /** Bad arguments or no app id configured. */
    private static final int ERR_INVALID_PARAMS = -1;
    /** The user cancelled the share. */
    private static final int ERR_CANCELED = -2;

    private ShareManager() {
    }

    /** Shares the local image at path to QQ; the answer of the QQ SDK goes to callback. */
    public static void qqSharePhoto(Activity activity, String path, String appName, int flag,
                                    final SDKRemoteCallback callback) {
        // A null activity gives no app id and so ends in the invalid-params failure before the
        // activity is used.
        String appId = activity == null ? null
                : AndroidResConfig.getConfigValue(activity, "lilith_sdk_qq_app_id", String.class, null);
        // Fails at once, before any QQ call, with code -1.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(path)) {
            fail(callback, ERR_INVALID_PARAMS, "no QQ app id or no image");
            return;
        }
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, appName);
        // flag is passed to the QQ SDK unchanged as its extra int.
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, flag);
        // A Tencent instance is created on every call, from the application context.
        Tencent.createInstance(appId, activity.getApplicationContext()).shareToQQ(activity, params,
                new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        if (callback != null) {
                            callback.onCallback(true, 0, null);
                        }
                    }

                    @Override
                    public void onError(UiError error) {
                        LLog.w(TAG, "QQ share failed: " + error);
                        // Passes the QQ SDK's own error code and message through, so codes on this
                        // path come from that SDK rather than from the constants above.
                        fail(callback, error.errorCode, error.errorMessage);
                    }

                    @Override
                    public void onCancel() {
                        // Code -2 lets a cancel be told apart from bad input (-1).
                        fail(callback, ERR_CANCELED, "canceled");
                    }
                });
    }

    /**
     * Sends the local image at path to WeChat (scene: SendMessageToWX.Req.WXScene*).
     *
     * @return whether the request was handed to the WeChat app
     */
    public static boolean wechatSharePhoto(Activity activity, int scene, String path) {
        String appId = activity == null ? null
                : AndroidResConfig.getConfigValue(activity, "lilith_sdk_wechat_app_id", String.class, null);
        // Bad input is only logged and returns false; no callback exists on this path.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(path)) {
            LLog.w(TAG, "WeChat share: no app id or no image");
            return false;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
        // Checked before registerApp, so nothing is registered when WeChat is missing.
        if (!api.isWXAppInstalled()) {
            LLog.w(TAG, "WeChat share: WeChat is not installed");
            return false;
        }
        api.registerApp(appId);
        WXImageObject image = new WXImageObject();
        image.setImagePath(path);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Built from the current time, so two shares in the same millisecond get the same
        // transaction string.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = new WXMediaMessage(image);
        // scene is not checked here and goes to WeChat as given.
        req.scene = scene;
        boolean sent = api.sendReq(req);
        LLog.d(TAG, "WeChat share sent: " + sent);
        return sent;
    }

    /**
     * With a null callback the failure is dropped without a log.
     */
    private static void fail(SDKRemoteCallback callback, int code, String message) {
        if (callback != null) {
            Bundle data = new Bundle();
            data.putString(KEY_ERR_MSG, message);
            callback.onCallback(false, code, data);
        }
    }
}
