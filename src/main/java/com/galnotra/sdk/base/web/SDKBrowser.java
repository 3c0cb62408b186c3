/*
 * Binds a BrowserView to a container layout that holds a header title, a progress bar and an error
 * panel with a retry button. The constructor looks up those views, creates the BrowserView inside
 * container_webview, sets localized texts and wires retry, then calls initBrowser to install
 * clients. Because BrowserView turns those clients into proxies, CustomWebViewClient's routing
 * runs first and these callbacks update progress, title and error state. mCurrentUrl, mHasError,
 * bCleanHistory and mCustomTitle carry state between the load methods and the callbacks. clear()
 * destroys the view.
 */
package com.galnotra.sdk.base.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.common.util.CommonWidgetUtils;
import com.galnotra.sdk.common.util.LLog;

public class SDKBrowser {

    private static final String TAG = "SDKBrowser";

    /**
     * Set only when the constructor receives an Activity; the file chooser needs it.
     */
    public Activity mActivity;

    private View mLayoutHeader;
    private View mLayoutError;
    private TextView mTvErrorMsg;
    private TextView mTvTitle;
    private BrowserView mViewBrowserView;
    private ProgressBar mViewLoadingProgress;

    /**
     * The last URL passed to a load method or started over http; retry reloads only when it is
     * non-null.
     */
    private String mCurrentUrl;
    /**
     * True from onReceivedError until the next page start; it keeps the error panel up and lets
     * page titles replace the error text.
     */
    private boolean mHasError;
    public  OnUploadMessageCallback uploadMessageCallback;
    public OnWebViewLifecycleCallback webViewLifecycleCallback;
    private LinearLayout webViewContainer;



    private boolean bHideAnimating = false;
    private boolean bShowAnimating = false;
    /**
     * Set by loadUrlPrivacy and consumed by the next onPageStarted, which clears history and
     * resets it.
     */
    private boolean bCleanHistory = false;
    /**
     * Empty means page titles fill the header; a non-empty value keeps the header fixed except
     * after errors.
     */
    private String mCustomTitle = "";

    public SDKBrowser(Context context, View browserContainerView) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        // The container must supply layout_header, layout_error with tv_error_msg and btn_retry,
        // tv_title, container_webview and view_loading_progress.
        mLayoutHeader = browserContainerView.findViewById(R.id.layout_header);
        mLayoutError = browserContainerView.findViewById(R.id.layout_error);
        mTvErrorMsg = mLayoutError.findViewById(R.id.tv_error_msg);
        Button retryBtn = mLayoutError.findViewById(R.id.btn_retry);
        mTvTitle = browserContainerView.findViewById(R.id.tv_title);


        try {
            webViewContainer = browserContainerView.findViewById(R.id.container_webview);
            mViewBrowserView = new BrowserView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mViewBrowserView.setLayoutParams(lp);
            webViewContainer.addView(mViewBrowserView);
        }catch (Exception e){
            e.printStackTrace();
        }
        mViewLoadingProgress = browserContainerView.findViewById(R.id.view_loading_progress);
        mViewLoadingProgress.setMax(100);

        // Both string resource names are passed together with the isForeign flag from SDKRuntime
        // to CommonWidgetUtils.
        boolean isForeign = SDKRuntime.getInstance().isForeign();

        String errMsg = CommonWidgetUtils.getLocalStringResource(context, isForeign, "lilith_sdk_abroad_err_connection", "lilith_sdk_domestic_err_connection");
        mTvErrorMsg.setText(errMsg);
        String retryTxt = CommonWidgetUtils.getLocalStringResource(context, isForeign, "lilith_sdk_abroad_retry", "lilith_sdk_domestic_retry");
        retryBtn.setText(retryTxt);

        mViewBrowserView.setOnScrollTopListener(new BrowserView.OnScrollTopListener() {
            @Override
            public void onTop(boolean top) {
            }
        });

        // With no URL there is nothing to reload, so the error panel stays; otherwise the panel is
        // hidden and the current page reloads.
        retryBtn.setOnClickListener(view -> {
            if (mCurrentUrl == null) {
                setErrorViewVisibility(View.VISIBLE);
            } else {
                setErrorViewVisibility(View.GONE);
                mViewBrowserView.reload();
            }
        });

        initBrowser();
    }

    public void setCustomTitle(String title) {
        // Null or empty titles are ignored, which leaves any earlier custom title in place.
        if (!TextUtils.isEmpty(title)) {
            mTvTitle.setText(title);
            mCustomTitle = title;
        }
    }

    public void loadUrl(String url) {
        // Null URLs are ignored; the URL is recorded before loading so retry can reload it.
        if (url != null) {
                mCurrentUrl = url;
                mViewBrowserView.loadUrl(url);
        }
    }

    public void loadUrlPrivacy(boolean cleanHistory, String url){
        if(url != null){
            try{
                // Works like loadUrl, except that cleanHistory true makes the next page start
                // clear the WebView's history.
                bCleanHistory = cleanHistory;
                mCurrentUrl = url;
                mViewBrowserView.loadUrl(url);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void initBrowser() {
        // BrowserView redirects this call, so this client becomes the proxy of
        // CustomWebViewClient.
        mViewBrowserView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LLog.d(TAG, "shouldOverrideUrlLoading: url = " + url);
                if(webViewLifecycleCallback!= null){
                    webViewLifecycleCallback.shouldOverrideUrlLoading(view, url);
                }
                // Only notifies the lifecycle callback; the default returns false, so
                // CustomWebViewClient's own routing still decides the URL.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each start resets the progress bar, the error flag and the animation flags for
                // the new load.
                if (url.startsWith("http")) {
                    mCurrentUrl = url;
                }
                mViewLoadingProgress.setProgress(0);
                mViewLoadingProgress.setVisibility(View.VISIBLE);
                mHasError = false;
                bHideAnimating = false;
                bShowAnimating = false;
                if (bCleanHistory) {
                    mViewBrowserView.clearHistory();
                    bCleanHistory = false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The error panel is hidden only if no error arrived since this load started.
                if (!mHasError) {
                    setErrorViewVisibility(View.GONE);
                }
                if(mViewLoadingProgress != null){
                    mViewLoadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                mViewLoadingProgress.setVisibility(View.INVISIBLE);
                mHasError = true;
                setErrorViewVisibility(View.VISIBLE);


            }
        });

        mViewBrowserView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mViewLoadingProgress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // For example, with custom title Help, a successful load keeps Help in the header;
                // after an error, both the header and the error text show the title the WebView
                // reports.
                if (mHasError || TextUtils.isEmpty(mCustomTitle)) {
                    mTvTitle.setText(title);
                }
                if (mHasError) {
                    mTvErrorMsg.setText(title);
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is handed over before the chooser opens, and the result arrives in
                // mActivity under SDKBrowserActivity.REQUEST_SELECT_FILE. Returning false tells
                // the WebView this client did not take the request.
                if (mActivity != null) {
                    if(uploadMessageCallback != null){
                        uploadMessageCallback.onCallbackFile(filePathCallback);
                    }else{
                        LLog.e(TAG, "uploadMessageCallback is null");
                        return false;
                    }
                    Intent intent = fileChooserParams.createIntent();
                    mActivity.startActivityForResult(intent, SDKBrowserActivity.REQUEST_SELECT_FILE);
                    return true;
                } else {
                    LLog.e(TAG, "mActivity is null");
                    return false;
                }
            }
        });

    }

    private void setErrorViewVisibility(int visibility) {
        mLayoutError.setVisibility(visibility);
    }

    public boolean handleBackPressed() {
        // Returns true when the press was used to go back one page, and false when the host should
        // handle it.
        if (mViewBrowserView.canGoBack()) {
            mViewBrowserView.goBack();
            return true;
        }
        return false;
    }

    public BrowserView getWebView() {
        return mViewBrowserView;
    }


    public String getUrl() {
        return mCurrentUrl;
    }

    public String getTitle() {
        // Returns only the custom title, not the page's title; it is empty if none was set.
        return mCustomTitle;
    }

    public void clear() {
        if (mViewBrowserView == null) {
            return;
        }
        try {
            // The view is detached from its container before destroy, and clearCache(true) also
            // removes disk cache files; failures are logged, not thrown.
            webViewContainer.removeAllViews();
            mViewBrowserView.clearHistory();
            mViewBrowserView.clearCache(true);
            mViewBrowserView.setTag(null);
            mViewBrowserView.clearFormData();
            mViewBrowserView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void setOnUploadMessageCallback(OnUploadMessageCallback onUploadMessageCallback) {
        this.uploadMessageCallback = onUploadMessageCallback;
    }

    public void setOnWebViewLifecycleCallback(OnWebViewLifecycleCallback onWebViewLifecycleCallback) {
        this.webViewLifecycleCallback = onWebViewLifecycleCallback;
    }

    public interface OnUploadMessageCallback{
        void onCallbackFile(ValueCallback<Uri[]> filePathCallback);
    }

    public interface OnWebViewLifecycleCallback{
        void shouldOverrideUrlLoading(WebView webView, String url);
    }
}
