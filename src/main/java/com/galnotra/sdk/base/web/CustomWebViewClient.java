package com.galnotra.sdk.base.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.base.js.media.Codec;
import com.galnotra.sdk.base.js.media.MediaHelper;
import com.galnotra.sdk.base.js.media.MediaType;
import com.galnotra.sdk.common.util.LLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;

public class CustomWebViewClient extends WebViewClient {
    private static final String TAG = CustomWebViewClient.class.getSimpleName();

    public WebViewClient getProxy() {
        return mProxy;
    }

    public void setProxy(WebViewClient proxy) {
        mProxy = proxy;
    }

    /**
     * Set through BrowserView.setWebViewClient; when null, each callback gets only this class's
     * handling.
     */
    private WebViewClient mProxy;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (mProxy != null) {
            mProxy.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    /**
     * 对于intent的URL，优先打开关联的app，若没有可处理的app，加载browser_fallback_url
     *
     * @return boolean
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LLog.d(TAG, "shouldOverrideUrlLoading: " + url);
        // If the proxy claims the URL, none of the routing below runs.
        if (mProxy != null && mProxy.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        // Only the prefix is compared, so https URLs also take this branch and are loaded by the
        // WebView itself.
        if (url != null && url.startsWith("http")) { //以http开头的url直接加载。
            return false;
        } else if (url != null && url.startsWith("intent://")) {
            Context context = view.getContext();
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding the browsable category and clearing component and selector makes the
                    // intent resolve only by its action, data and categories, and only to
                    // activities that accept links opened from a browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Both branches return true, so the WebView never tries to load the intent URL
                    // itself.
                    if (info != null) {
                        context.startActivity(intent);
                    } else {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        view.loadUrl(fallbackUrl);
                    }
                    return true;
                }
            } catch (URISyntaxException e) {
                // A malformed intent URL is logged and falls through to the final return false.
                e.printStackTrace();
            }
        } else if (url != null && handleCommunication(view.getContext(), url)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mProxy != null) {
            mProxy.onPageFinished(view, url);
        }
        // Writes cookies held in memory to persistent storage after each page finishes.
        CookieManager.getInstance().flush();
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Non-http starts are stopped and are not forwarded, so the proxy only sees page starts
        // for http-prefixed URLs.
        if (url != null && url.startsWith("http")) {
            super.onPageStarted(view, url, favicon);
            if (mProxy != null) {
                mProxy.onPageStarted(view, url, favicon);
            }
        } else {
            view.stopLoading();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (mProxy != null) {
            mProxy.onReceivedError(view, errorCode, description, failingUrl);
        }

        LLog.e(TAG, "received error: " + errorCode + ", desc: " + description);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

        if (mProxy != null && mProxy.shouldOverrideKeyEvent(view, event)) {
            return true;
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        String url = webResourceRequest.getUrl().toString();
        LLog.d(TAG, "shouldInterceptRequest: " + url);
        if (url == null) {
            return super.shouldInterceptRequest(view, webResourceRequest);
        }
        // The match is case-sensitive. Codec.decodeContentUri turns the URL into a string that is
        // parsed as a Uri, and that Uri is mapped to a local file whose stream becomes the
        // response body.
        if (url.startsWith("parkjsbridge://")) {
            url = Codec.decodeContentUri(url);
            Uri contentUri = Uri.parse(url);
            File imageFile = Codec.uriToFile(view.getContext(), contentUri);
            // When no file is found, the request gets default handling.
            if (imageFile == null) {
                return super.shouldInterceptRequest(view, webResourceRequest);
            }
            LLog.i(TAG, "本地图片路径：" + imageFile.getAbsolutePath());
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(imageFile);
                // Any media type other than IMAGE is served with the video MIME type.
                if (MediaHelper.getMediaType(view.getContext(), contentUri) == MediaType.IMAGE) {
                    return new WebResourceResponse(MediaType.IMAGE.getMimeType(), "UTF-8", inputStream);
                } else {
                    return new WebResourceResponse(MediaType.VIDEO.getMimeType(), "UTF-8", inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.shouldInterceptRequest(view, webResourceRequest);
    }

    /**
     * 客户端处理通信：打电话，邮件
     *
     * @param context 上下文
     * @param url     目标
     * @return 是否拦截
     */
    private boolean handleCommunication(Context context, final String url) {

        // 调用系统电话拨打
        if (url.startsWith("tel:")) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
            // Returns true even when no dialer resolves, so the WebView never loads a tel: URL.
            return true;
        }

        // 调用系统邮件发送
        if (url.startsWith("mailto:")) {
            // The To part parsed from the URL is also passed as a one-element EXTRA_EMAIL array
            // alongside the mailto data.
            final String recipient = MailTo.parse(url).getTo();
            final String[] email = {recipient};
            Intent mailIntent;
            mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setData(Uri.parse(url));
            mailIntent.putExtra(Intent.EXTRA_EMAIL, email);
            if (mailIntent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(mailIntent);
            return true;
        }

        return false;
    }
}
