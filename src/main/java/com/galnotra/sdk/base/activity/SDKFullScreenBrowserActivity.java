/*
 * Shows a web page full screen inside a dialog-style Activity, with a title bar whose header, back
 * and close buttons can each be hidden through Intent extras. onCreate must run initView,
 * initJSBridge and initBrowser in that order. initView creates the BrowserView and the
 * app-function object, and initJSBridge wires them into the JS bridge object. initBrowser then
 * registers that object with the page as parkJSBridge and installs the WebView and Chrome clients.
 * A loading dialog is re-armed on each navigation and dismissed when a page starts or finishes, a
 * load error swaps in a bundled asset page, and activity results and permission callbacks are
 * forwarded to the bridge, the media chooser and MediaPermissionHelper.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.payment.common.h5mall.H5LoadingDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.js.JSBridgeBaseFunction;
import com.galnotra.sdk.base.js.JSMessenger;
import com.galnotra.sdk.base.js.app.JSBridgeAppFunction;
import com.galnotra.sdk.base.js.media.JSInputMediaChooser;
import com.galnotra.sdk.base.js.media.MediaPermissionHelper;
import com.galnotra.sdk.base.web.BrowserView;
import com.galnotra.sdk.common.util.LLog;

import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

@NotifyLifeCycle
public class SDKFullScreenBrowserActivity extends BaseDialogActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "SDKFullScreenBrowserActivity";

    public static final String EXTRA_URL = "extra_url";

    public static final String EXTRA_CUSTOM_TITLE = "extra_title";

    public static final String EXTRA_HIDE_HEADER = "is_hide_header";

    public static final String EXTRA_HIDE_BACK = "is_hide_back";

    public static final String EXTRA_HIDE_CLOSE = "is_hide_close";

    public static final String EXTRA_ORIENTATION = "extra_orientation";

    /**
     * Replaced in onCreate by getStringExtra, so it becomes null when the Intent lacks EXTRA_URL.
     */
    public String url = "";
    private String title = "";
    private boolean isHideHeader = false;
    private boolean isHideBackBtn = false;
    private boolean isHideCloseBtn = false;
    protected BrowserView mViewBrowserView;
    protected RelativeLayout header;
    protected ImageView iv_return;
    protected TextView tv_title;
    protected ImageView iv_close;

    protected LinearLayout webViewContainer;
    /**
     * Picks the notch mode in onCreate and is handed to JSBridgeBaseFunction.
     */
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private ValueCallback<Uri[]> filePathCallback;
    private final JSInputMediaChooser jsInputMediaChooser = new JSInputMediaChooser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_ORIENTATION)) {
                this.orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                this.setRequestedOrientation(orientation);
            } else {
                this.orientation = BaseActivity.getOrientation();
            }
            url = getIntent().getStringExtra(EXTRA_URL);
            title = getIntent().getStringExtra(EXTRA_CUSTOM_TITLE);
            isHideHeader = getIntent().getBooleanExtra(EXTRA_HIDE_HEADER, false);
            isHideBackBtn = getIntent().getBooleanExtra(EXTRA_HIDE_BACK, false);
            isHideCloseBtn = getIntent().getBooleanExtra(EXTRA_HIDE_CLOSE, false);
        }
        setContentView(R.layout.lilith_sdk_new_browser);
        // Landscape variants, reverse included, pass 2 to doNotchHandler and portrait variants
        // pass 1; any other orientation gets no notch handling.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                doNotchHandler(2);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                doNotchHandler(1);
                break;
        }

        initView();
        initJSBridge();
        initBrowser();
        mViewBrowserView.loadUrl(url);
        iv_close.setOnClickListener(v -> handleClose());
        iv_return.setOnClickListener(v -> handleBack());
        loadingDialog = new H5LoadingDialog(this);
        // Shown with a 1000 ms delay; onPageStarted or onPageFinished dismisses it.
        loadingDialog.showDelayed(1000);
        AccountServiceFactory.getInstance().initWeibo(this);
    }

    private H5LoadingDialog loadingDialog;

    private JSBridgeBaseFunction jsBridgeObject;

    /**
     * Empty hook called with every URL the WebViewClient is asked to override; subclasses can read
     * query parameters here.
     */
    protected void handleQueryParams(String url) {

    }


    private JSBridgeAppFunction jsBridgeAppFunction;

    public void initJSBridge() {
        jsBridgeObject = new JSBridgeBaseFunction(this, orientation);
        jsBridgeObject.initWebUI(mRootView, header, mViewBrowserView, iv_close, iv_return, tv_title);
        jsBridgeObject.initAppFunction(jsBridgeAppFunction);
    }

    public void handleClose() {
        finish();
    }

    /**
     * Steps back in web history when possible, otherwise closes; an exception from the WebView
     * also closes the Activity.
     */
    public void handleBack() {
        try {
            if (mViewBrowserView != null && mViewBrowserView.canGoBack()) {
                mViewBrowserView.goBack();
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    private void initView() {
        header = findViewById(R.id.common_title);
        tv_title = findViewById(R.id.tv_common_title_context);
        iv_return = findViewById(R.id.iv_common_title_left_btn);
        iv_close = findViewById(R.id.iv_common_title_right_btn);
        // Hiding the header hides both buttons with it, so the per-button flags only matter when
        // the header is shown.
        if (this.isHideHeader) {
            header.setVisibility(View.GONE);
        } else {
            iv_close.setVisibility(isHideCloseBtn ? View.GONE : View.VISIBLE);
            iv_return.setVisibility(isHideBackBtn ? View.GONE : View.VISIBLE);
        }
        // An empty or missing title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }

        try {
            webViewContainer = findViewById(R.id.container_webview);
            mViewBrowserView = new BrowserView(this);
            mViewBrowserView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            webViewContainer.addView(mViewBrowserView);

            mViewBrowserView.setOnScrollTopListener(isTop -> {
            });

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // Created here so initJSBridge, which runs next, can hand it to the bridge object.
        jsBridgeAppFunction = new JSBridgeAppFunction();
        jsBridgeAppFunction.attach(mViewBrowserView);
    }


    public void initBrowser() {

        // getJSBridge returns the object built in initJSBridge, so that must already have run.
        mViewBrowserView.addJavascriptInterface(getJSBridge(), "parkJSBridge");
        mViewBrowserView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each intercepted navigation re-arms the delayed loading dialog; returning the
                // super result leaves the WebView to load the URL.
                loadingDialog.showDelayed(1000);
                handleQueryParams(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingDialog.dismiss();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDialog.dismiss();
                // Only the bundled fallback page is told the UI language. That is the SDKConfig
                // locale's language code, or zh_CN when no locale is set, passed to the page's
                // show() function.
                if ("file:///android_asset/park/index.html".equals(url)) {
                    String language = "zh_CN";
                    Locale locale = SDKConfig.INSTANCE.getLocale();
                    if (locale != null) {
                        language = locale.getLanguage();
                    }
                    if (mViewBrowserView != null) {
                        mViewBrowserView.loadUrl("javascript:show('" + language + "')");
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mRootView != null) {
                    SDKFullScreenBrowserActivity.this.setBackgroundColor(Color.WHITE);
                }
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (iv_return != null) {
                    iv_return.setVisibility(View.GONE);
                }
                if (iv_close != null) {
                    iv_close.setVisibility(View.VISIBLE);
                }
                if (mViewBrowserView != null) {
                    mViewBrowserView.loadUrl("file:///android_asset/park/index.html");
                }
            }
        });

        mViewBrowserView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {

                // Stored on the Activity, while the permission result below answers the parameter
                // captured from this call.
                SDKFullScreenBrowserActivity.this.filePathCallback = filePathCallback;

                // Request code 20000 tags this permission check; only that code together with a
                // grant opens the chooser.
                MediaPermissionHelper.INSTANCE.checkPermission(SDKFullScreenBrowserActivity.this, 20000,
                        MediaPermissionHelper.getMediaPermissions(),  new MediaPermissionHelper.PermissionCallback() {

                            @Override
                            public void onRequestPermissionsResult(int requestCode, boolean isGranted) {
                                if (requestCode == 20000 && isGranted) {
                                    jsInputMediaChooser.showFileChooser(SDKFullScreenBrowserActivity.this, filePathCallback, fileChooserParams);
                                } else {
                                    if (filePathCallback != null) {
                                        // A denied or mismatched result still answers with an
                                        // empty array, so the page's pending file input is
                                        // completed.
                                        filePathCallback.onReceiveValue(new Uri[0]);
                                    }
                                    LLog.e(TAG, "show file chooser fail");
                                }
                            }
                        });

                // Returning true tells the WebView the app will answer filePathCallback itself.
                return true;
            }
        });

        // JSMessenger is bound to this WebView here, resumed in onResume and released in clear.
        JSMessenger.INSTANCE.create(mViewBrowserView);
    }


    public Object getJSBridge() {
        return jsBridgeObject;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both handlers, each with the raw request code.
        jsBridgeObject.onActivityResult(this, requestCode, resultCode, data);
        jsInputMediaChooser.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super handles the platform result first; MediaPermissionHelper then gets the same
        // arguments.
        MediaPermissionHelper.INSTANCE.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        MediaPermissionHelper.INSTANCE.onPermissionsGranted(this, requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        MediaPermissionHelper.INSTANCE.onPermissionsDenied(this, requestCode, perms);
    }

    @Override
    public void onBackPressed() {
        // Hardware back walks web history before falling back to the default close.
        if (mViewBrowserView.canGoBack()) {
            mViewBrowserView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JSMessenger.INSTANCE.resume(mViewBrowserView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clear();
    }

    public void clear() {
        // Skipped when initView never built the browser or its container.
        if (mViewBrowserView == null || webViewContainer == null) {
            return;
        }

        try {
            // The WebView is detached from its container before its history, cache and form data
            // are cleared and it is destroyed.
            webViewContainer.removeAllViews();
            mViewBrowserView.clearHistory();
            mViewBrowserView.clearCache(true);
            mViewBrowserView.setTag(null);
            mViewBrowserView.clearFormData();
            mViewBrowserView.destroy();
            JSMessenger.INSTANCE.destroy();
            jsBridgeAppFunction.detach();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean getIsFullScreen() {
        return true;
    }

}
