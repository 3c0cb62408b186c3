package com.galnotra.sdk.base.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.base.js.app.JSBridgeAppFunction;
import com.galnotra.sdk.base.js.media.JSInputMediaChooser;
import com.galnotra.sdk.base.js.media.MediaPermissionHelper;
import com.galnotra.sdk.base.js.media.MediaType;
import com.galnotra.sdk.base.js.ui.JSBridgeUIServiceImpl;
import com.galnotra.sdk.base.web.BrowserView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The page API registered as "parkJSBridge". Each method takes one JSON string, is called on the
 * JavaBridge thread, and answers through JSMessenger to the page function named by "func".
 */
public class JSBridgeBaseFunction {

    private static final int REQUEST_CHOOSE_MEDIA = 20020;
    private static final int REQUEST_PERMISSION_CHOOSE = 20021;
    private static final int REQUEST_PERMISSION_SAVE = 20022;

    private final WeakReference<Activity> activityRef;
    private JSBridgeAppFunction appFunction;
    private String pendingChooseFunc;

    public JSBridgeBaseFunction(Activity activity, int orientation) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** The page API needs none of the browser's views. */
    public void initWebUI(View root, RelativeLayout header, BrowserView web, ImageView close, ImageView back, TextView title) {
    }

    public void initAppFunction(JSBridgeAppFunction appFunction) {
        this.appFunction = appFunction;
    }

    /** {content, duration(ms), func}: a centred toast; blank content answers -400. */
    @JavascriptInterface
    public void showToast(String json) {
        Activity activity = activityRef.get();
        if (activity != null && json != null) {
            JSBridgeUIServiceImpl.INSTANCE.showToast(activity, json);
        }
    }

    /** {title, content, buttons:[{title,onClick}], func}: an alert; a click calls its onClick. */
    @JavascriptInterface
    public void showAlert(String json) {
        Activity activity = activityRef.get();
        if (activity != null && json != null) {
            JSBridgeUIServiceImpl.INSTANCE.showAlert(activity, json);
        }
    }

    /**
     * {func, type:"image"|"video"}: opens the gallery picker; the reply lists the picked items as
     * parkjsbridge:// URLs with their size and name (see JSBridgeAppFunction.onMediaChosen).
     */
    @JavascriptInterface
    public void chooseMedia(String json) {
        JSONObject params = parse(json);
        String func = params == null ? "" : params.optString("func");
        MediaType type = mediaType(params);
        Activity activity = activityRef.get();
        if (type == null) {
            JSMessenger.INSTANCE.sendFailMsgToJS(func, -400);
            return;
        }
        if (activity == null) {
            return;
        }
        withMediaPermission(activity, REQUEST_PERMISSION_CHOOSE, func, () -> {
            pendingChooseFunc = func;
            Uri collection = type == MediaType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK, collection), REQUEST_CHOOSE_MEDIA);
            } catch (Exception e) {
                pendingChooseFunc = null;
                JSMessenger.INSTANCE.sendFailMsgToJS(func, -1);
            }
        });
    }

    /** {func, url, type:"image"|"video"}: saves a parkjsbridge:// or http(s) media URL to the gallery. */
    @JavascriptInterface
    public void saveMedia(String json) {
        JSONObject params = parse(json);
        String func = params == null ? "" : params.optString("func");
        String url = params == null ? "" : params.optString("url");
        MediaType type = mediaType(params);
        Activity activity = activityRef.get();
        if (TextUtils.isEmpty(url) || type == null) {
            JSMessenger.INSTANCE.sendFailMsgToJS(func, -400);
            return;
        }
        if (activity == null || appFunction == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the gallery insert goes through MediaStore and needs no permission.
            appFunction.saveMedia(url, type, func);
            return;
        }
        withMediaPermission(activity, REQUEST_PERMISSION_SAVE, func, () -> appFunction.saveMedia(url, type, func));
    }

    /** Runs the task once the media permissions are granted; a refusal answers -403. */
    private static void withMediaPermission(Activity activity, int requestCode, String func, Runnable task) {
        activity.runOnUiThread(() -> MediaPermissionHelper.INSTANCE.checkPermission(activity, requestCode,
                MediaPermissionHelper.getMediaPermissions(), (code, isGranted) -> {
                    if (isGranted) {
                        task.run();
                    } else {
                        JSMessenger.INSTANCE.sendFailMsgToJS(func, -403);
                    }
                }));
    }

    /** The "type" of the params (default image); null when the params are missing or the type is not media. */
    private static MediaType mediaType(JSONObject params) {
        String type = params == null ? "" : params.optString("type", MediaType.IMAGE.getType());
        return MediaType.IMAGE.getType().equals(type) ? MediaType.IMAGE
                : MediaType.VIDEO.getType().equals(type) ? MediaType.VIDEO : null;
    }

    /** Finishes a picker started by chooseMedia; other request codes are ignored. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_MEDIA || pendingChooseFunc == null) {
            return;
        }
        String func = pendingChooseFunc;
        pendingChooseFunc = null;
        Uri[] uris = resultCode == Activity.RESULT_OK ? JSInputMediaChooser.urisOf(data) : null;
        if (uris == null || appFunction == null) {
            JSMessenger.INSTANCE.sendFailMsgToJS(func, -1);
            return;
        }
        appFunction.onMediaChosen(uris, func);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }
}
