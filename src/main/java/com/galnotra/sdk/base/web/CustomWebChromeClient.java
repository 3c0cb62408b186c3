package com.galnotra.sdk.base.web;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Installed permanently by BrowserView; every setWebChromeClient() call becomes its proxy, and
 * the callbacks the SDK's browsers use are forwarded to that proxy.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private WebChromeClient mProxy;

    public void setWebChromeClientProxy(WebChromeClient proxy) {
        mProxy = proxy;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mProxy != null) {
            mProxy.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (mProxy != null) {
            mProxy.onReceivedTitle(view, title);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        return mProxy != null && mProxy.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
