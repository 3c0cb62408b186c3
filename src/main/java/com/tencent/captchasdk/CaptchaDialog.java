/*
 * Shows a captcha web page in a WebView inside a dialog and passes the page's result to a
 * CaptchaVerifyListener as a JSONObject. onCreate finds the views, applies full-screen and WebView
 * settings, and then calls loadUrl, which picks a JavaScript bridge by the params type and loads
 * the page once. The page calls the bridge off the UI thread, so each call is posted to uiHandler.
 * There it is dropped unless the WebView is on the captcha host, and otherwise it reports and
 * dismisses. The close button, cancel, main-frame load errors and bridge results all end in
 * dismiss, which destroys the WebView and clears the listener.
 */
package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.captchasdk.param.CaptchaParams;
import com.tencent.captchasdk.param.HeimdallrCaptchaParams;
import com.tencent.captchasdk.param.TencentCaptchaParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaDialog extends Dialog {
    private final static String TAG = "CaptchaDialog";
    private WebView mWebView;
    private CaptchaVerifyListener captchaVerifyListener;
    /**
     * The params subclass decides the bridge name, URL form and user agent suffix, and the host of
     * getUrl is the reference used by isOnCaptchaHost.
     */
    private final CaptchaParams params;
    private ImageView mIvClose;
    private View mBg;
    /**
     * Set before the first load so that loadWebPage starts at most one load per dialog.
     */
    private boolean mIsStartLoadWebPage = false;
    private RelativeLayout mLoadingLayout;
    /**
     * JavascriptInterface methods run on a WebView background thread, so bridge work that touches
     * views or dismisses the dialog is posted to this main-looper handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public CaptchaDialog(Context context, CaptchaParams params, CaptchaVerifyListener callback) {
        super(context, R.style.WebView_Dialog_Style);
        this.captchaVerifyListener = callback;
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tcaptcha_popup);
        mBg = findViewById(R.id.captcha_background);
        mWebView = findViewById(R.id.tcaptcha_indicator_layout);
        mIvClose = findViewById(R.id.captcha_close);
        mLoadingLayout = findViewById(R.id.rl_loading);
        mIvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                close();
            }
        });
        // Settings, including the WebViewClient, must be applied before loadUrl so the first
        // page's finish and error events are handled; loadUrl also adds the bridge before loading
        // so the page can see it.
        fullScreenSetting();
        webViewSetting(mWebView);

        loadUrl(mWebView);
        // 10s后仍在加载则显示关闭按钮
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loading layout is hidden only by onPageFinished or a JsBridge callback, so
                // its visibility shows whether the page has loaded yet.
                if (mLoadingLayout.getVisibility() == View.VISIBLE) {
                    mLoadingLayout.setBackgroundColor(Color.WHITE);
                    mIvClose.setVisibility(View.VISIBLE);
                }
            }
        }, 10000);

    }

    /**
     * Sends the user-cancel payload, ret -1001 with errorCode 10990106, to the listener and then
     * dismisses; after a dismiss the listener is null, so a repeat call notifies no one.
     */
    private void close() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ret", -1001);
            jsonObject.put("errorCode", 10990106);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (captchaVerifyListener != null) captchaVerifyListener.onVerifyCallback(jsonObject);
        dismiss();
    }

    /**
     * Back key or outside touch on the cancelable dialog: reported as a user cancel, as the close
     * button does.
     */
    @Override
    public void cancel() {
        close();
    }

    /**
     * TencentCaptchaParams loads base URL B plus the appid and optional language, for example
     * B?appid=123&language=en, while HeimdallrCaptchaParams loads getUrl unchanged; any other
     * params type loads nothing and leaves the loading view up.
     */
    private void loadUrl(WebView view) {
        if (view == null) return;
        if (params instanceof TencentCaptchaParams) {
            view.addJavascriptInterface(new JsBridge(), "TCaptchaJsBridgeHelper");
            String opt = getOptString(((TencentCaptchaParams) params).getOpt());
            String url = params.getUrl() + "?appid=" + ((TencentCaptchaParams) params).getCaptchaAppId() + opt;
            loadWebPage(url);
        } else if (params instanceof HeimdallrCaptchaParams) {
            view.addJavascriptInterface(new ParkJsBridge(), "parkJSBridge");
            loadWebPage(params.getUrl());
        }
    }

    private void webViewSetting(WebView view) {
        if (view == null) return;
        // Remote debugging of web content is turned on only when the app is built with the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings settings = view.getSettings();
        settings.setLightTouchEnabled(false);
        settings.setSavePassword(false);
        // If any setting here throws, the remaining ones in this block, including the
        // WebViewClient, are skipped and the error is only printed.
        try {
            settings.setJavaScriptEnabled(true);

            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setNeedInitialFocus(false);
            if (params instanceof TencentCaptchaParams) {
                // Only TencentCaptchaParams pages get the SDK suffix added to the user agent.
                settings.setUserAgentString(settings.getUserAgentString() + " TCSDK/1.0.2");
            }
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            CookieManager.getInstance().setAcceptCookie(true);
            // With no cache, every load of the captcha page goes to the network.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loads the new URL in this WebView itself and returns true so the default
                    // handling is skipped; these loads bypass the once-only guard in loadWebPage.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "onPageFinished");
                    if (view != null) {
                        // Runs for every finished page, redirects included, and hides the loading
                        // layout, background and close button.
                        mLoadingLayout.setVisibility(View.GONE);
                        mBg.setVisibility(View.GONE);
                        mIvClose.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors for sub-resources are ignored; a failed main page is reported as a
                    // user cancel through close.
                    if (request.isForMainFrame()) {
                        close();
                    }
                }
            });
            view.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept outside the try so that file-URL access stays off even if an earlier setting threw.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private void fullScreenSetting() {
        // On API 28 and above the window goes full screen and lays out into the short-edge display
        // cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * opt is URL-encoded JSON: an empty opt or a decode or parse failure gives an empty string,
     * and a missing userLanguage gives "&language=" with no value.
     */
    private String getOptString(String opt) {
        String result = "";
        if (!TextUtils.isEmpty(opt)) {
            try {
                JSONObject optJson = new JSONObject(URLDecoder.decode(opt, "utf-8"));
                String userLanguage = optJson.optString("userLanguage");
                result = "&language=" + userLanguage;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean isOnCaptchaHost() {
        if (mWebView == null) return true;
        // String.valueOf turns a null URL into "null", which parses with no host, so the check
        // returns false before any page has loaded.
        String currentHost = Uri.parse(String.valueOf(mWebView.getUrl())).getHost();
        String captchaHost = Uri.parse(String.valueOf(params.getUrl())).getHost();
        // Hosts are compared case-insensitively, and a missing host on either side means the
        // bridge message is ignored.
        return currentHost != null && captchaHost != null && currentHost.equalsIgnoreCase(captchaHost);
    }

    /**
     * An empty URL or a destroyed WebView is ignored, and later calls do nothing once a load has
     * started.
     */
    private void loadWebPage(String url) {
        if (!TextUtils.isEmpty(url) && mWebView != null) {
            if (!mIsStartLoadWebPage) {
                mIsStartLoadWebPage = true;
                mWebView.loadUrl(url);
            }
        }
    }

    /**
     * Removes the same interface name that loadUrl added, detaches the view, destroys it and nulls
     * the field, so a second dismiss skips the teardown; super.dismiss runs even if the teardown
     * throws.
     */
    @Override
    public void dismiss() {
        try {
            if (mWebView != null) {
                Log.d(TAG, "dismiss");
                if (params instanceof TencentCaptchaParams) {
                    mWebView.removeJavascriptInterface("TCaptchaJsBridgeHelper");
                } else {
                    mWebView.removeJavascriptInterface("parkJSBridge");
                }
                if (mWebView.getParent() != null) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                }
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
            if (captchaVerifyListener != null) captchaVerifyListener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }


    /**
     * Exposed to the page as parkJSBridge for HeimdallrCaptchaParams.
     */
    public class ParkJsBridge {
        @JavascriptInterface
        public void passCaptchaData(String data) {
            Log.d(TAG, "passCaptchaData: " + data + ", current thread " + Thread.currentThread());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isOnCaptchaHost()) return;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONObject obj = new JSONObject(data);
                        String captchaId = obj.optString("captchaId", "");
                        if (TextUtils.isEmpty(captchaId)) {
                            jsonObject.put("errorCode", 10990108);
                        } else {
                            jsonObject.put("errorCode", 0);
                            jsonObject.put("captcha_id", captchaId);
                        }
                        Log.d(TAG, "json " + jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (captchaVerifyListener != null)
                        captchaVerifyListener.onVerifyCallback(jsonObject);
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void getUserInfo(String data) {
            Log.d(TAG, "getUserInfo");
        }

        @JavascriptInterface
        public void closePage(String data) {
            Log.d(TAG, "closePage: ");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isOnCaptchaHost()) return;
                    close();
                }
            });
        }
    }

    /**
     * Exposed to the page as TCaptchaJsBridgeHelper for TencentCaptchaParams.
     */
    public class JsBridge {
        @JavascriptInterface
        public void callback(final String msg) {
            Log.d(TAG, "JsBridge callback: " + msg);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isOnCaptchaHost()) return;
                    try {
                        mBg.setVisibility(View.GONE);
                        mIvClose.setVisibility(View.GONE);
                        mLoadingLayout.setVisibility(View.GONE);
                        JSONObject json = new JSONObject(msg);
                        if (captchaVerifyListener != null) captchaVerifyListener.onVerifyCallback(json);
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }
}
