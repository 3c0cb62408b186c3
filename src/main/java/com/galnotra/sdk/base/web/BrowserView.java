/*
 * WebView subclass that applies a fixed set of WebSettings when constructed and installs its own
 * CustomWebViewClient and CustomWebChromeClient as the real clients. Clients set later through
 * setWebViewClient or setWebChromeClient are stored as proxies inside those two objects, so the
 * built-in handling sees each callback first. It also ignores an ACTION_UP that had no matching
 * ACTION_DOWN, and after every scroll change it reports whether the page is at its top.
 */
package com.galnotra.sdk.base.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserView extends WebView {

    private CustomWebViewClient mCustomWebViewClient;
    private CustomWebChromeClient mCustomWebChromeClient;
    /**
     * Set by ACTION_DOWN and cleared by the next ACTION_UP, so onTouchEvent can tell whether an UP
     * ends a gesture this view saw begin.
     */
    private boolean mHasTouchDown = false;
    private OnScrollTopListener onScrollTopListener;

    public BrowserView(Context context) {
        super(context);
        initConfig();
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig();
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initConfig();
    }

    /**
     * Places the child at x 0, y 0 across the full width with the given pixel height, using the
     * absolute-layout params that WebView inherits; a null child is ignored.
     */
    public void addHeaderView(View child, int height){
        if(child != null){
            addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
        }
    }



    @SuppressLint("SetJavaScriptEnabled")
    private void initConfig() {
        WebSettings settings = getSettings();
        settings.setDatabaseEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true); // 关键点
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(this.getContext().getFilesDir() + "/localstorage");
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Appends a space and a bridge marker to the platform's default user agent, so each
        // request carries the marker after the default string.
        String ua = settings.getUserAgentString();
        ua = ua + " parkJSBridge/2.0.0";
        settings.setUserAgentString(ua);
        // 设置滚动条的样式
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        // 用super绕过下面的重写方法，重写方法只设置代理
        mCustomWebViewClient = new CustomWebViewClient();
        super.setWebViewClient(mCustomWebViewClient);

        mCustomWebChromeClient = new CustomWebChromeClient();
        super.setWebChromeClient(mCustomWebChromeClient);

    }

    @Override
    public void setWebViewClient(WebViewClient proxy) {
        mCustomWebViewClient.setProxy(proxy);
    }

    @Override
    public void setWebChromeClient(WebChromeClient proxy) {
        mCustomWebChromeClient.setWebChromeClientProxy(proxy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mHasTouchDown = true;
                break;

            case MotionEvent.ACTION_UP:
                // An UP with no recorded DOWN returns false without reaching the WebView.
                if (!mHasTouchDown) {
                    return false;
                }
                mHasTouchDown = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports on every scroll change, including horizontal ones, and gives true only when the
        // vertical offset is exactly 0; for example, scrolling from y 40 to y 0 reports true.
        if (onScrollTopListener != null) {
            onScrollTopListener.onTop(getScrollY() == 0);
        }
    }

    public void setOnScrollTopListener(OnScrollTopListener onScrollTopListener){
        this.onScrollTopListener = onScrollTopListener;
    }

    public interface OnScrollTopListener{
        void onTop(boolean top);
    }
}
