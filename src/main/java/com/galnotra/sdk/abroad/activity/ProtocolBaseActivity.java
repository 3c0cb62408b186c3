/*
 * Hosts an in-app web overlay for agreement and policy pages on top of a privacy layout, and keeps
 * the overlay clear of a display notch. initWebView must run first, after the layout with these
 * view ids is set: it binds the views, wires the back button and creates the SDKBrowser inside
 * llSafeArea. A NotchUtils callback stores the notch height in mHeight. adjustUI then turns it
 * into a top margin in portrait or a left margin in landscape. showWebView opens the overlay (or
 * an external browser), and the back button or back key blanks and hides it.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.web.SDKBrowser;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.NotchUtils;

public class ProtocolBaseActivity extends BaseActivity {

    /**
     * Created in initView and released in onDestroy. The null checks elsewhere cover calls made
     * before initWebView has run.
     */
    public SDKBrowser mSDKBrowser;

    private FrameLayout llSafeArea;     //WebView的安全区域
    public FrameLayout llWebView;       //Native的WebView业务
    private View privacyView;

    /**
     * Notch size reported by NotchUtils. It stays 0 until the callback fires, so an overlay opened
     * earlier gets no inset.
     */
    private int mHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Orientation is applied before the views are looked up, so the window is already fullscreen
     * and cutout-aware when NotchUtils measures it in initView.
     */
    public void initWebView(Context context, int orientation) {
        setRequestedOrientation(orientation);
        llSafeArea = findViewById(R.id.ll_common_web_safe);
        ImageButton ibBack = findViewById(R.id.ib_back);
        llWebView = findViewById(R.id.ll_web_view);

        // Loading about:blank stops the current page before the overlay is hidden, so nothing
        // keeps playing behind the privacy view.
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != mSDKBrowser){
                    mSDKBrowser.loadUrlPrivacy(true, "about:blank");
                }
                adjustUI(false);
                llWebView.setVisibility(View.GONE);
            }
        });
        initView(context);
    }

    private void initView(Context context) {
        privacyView = findViewById(R.id.rl_privacy_view);
        try {
            // SHORT_EDGES lets content draw into the cutout, and that is why the notch inset has
            // to be added back as a margin by hand.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The browser is attached to llSafeArea, the one container whose margins take the notch
        // height.
        mSDKBrowser = new SDKBrowser(this, llSafeArea);

        // The callback may arrive after the overlay is already open. adjustUI(false) only resets
        // the privacy view, so an open overlay keeps its old margin until the next showWebView.
        NotchUtils.doHandleNotch(this, height -> {
            LLog.d("lilith_notch", "height is " + height);
            mHeight = height;
            adjustUI(false);
        });
    }

    /**
     * 按照竖屏模式适配刘海屏:
     *
     * 竖屏:Top刘海屏--剩余空间上下布局
     *
     * 横屏:左右刘海屏--剩余空间左右布局
     */
    protected void setContentViewMargin(View container, int marginTop, int marginBottom) {
        // Negative margins are clamped to 0. For example, a notch height of -1 leaves no inset.
        if(marginTop <= 0){
            marginTop = 0;
        }
        if(marginBottom <= 0){
            marginBottom = 0;
        }
        if (container == null)
            return;

        try {
            FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            // A view without layout params gets fresh MATCH_PARENT FrameLayout params, so margins
            // can still be applied.
            if (rootParams == null) {
                rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            int orientation = BaseActivity.getOrientation();
            // The orientation is read from BaseActivity, not from the value given to initWebView.
            // In landscape the notch sits on a short side, so marginTop=80 becomes leftMargin=80
            // and marginBottom becomes rightMargin.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                rootParams.leftMargin = marginTop;
                rootParams.rightMargin = marginBottom;
                rootParams.topMargin = 0;
                rootParams.bottomMargin = 0;
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                rootParams.leftMargin = 0;
                rootParams.rightMargin = 0;
                rootParams.topMargin = marginTop;
                rootParams.bottomMargin = marginBottom;
            } else {
                rootParams.leftMargin = 0;
                rootParams.rightMargin = 0;
                rootParams.topMargin = 0;
                rootParams.bottomMargin = 0;
            }
            container.setLayoutParams(rootParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is only intercepted while the overlay is visible and the browser exists, and it
        // is then consumed: the page goes back, or if handleBackPressed returns false, the overlay
        // is blanked and hidden. In every other case the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && llWebView.getVisibility() == View.VISIBLE) {
            if(null != mSDKBrowser && !mSDKBrowser.handleBackPressed()){
                if(null != mSDKBrowser){
                    mSDKBrowser.loadUrlPrivacy(true, "about:blank");
                }
                llWebView.setVisibility(View.GONE);
                adjustUI(false);
                return true;
            }
            if(null != mSDKBrowser){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showWebView(String url, String title) {
        //具备HPE特性的设备优先用系统浏览器打开,否则使用SDK自带的网页打开方式
        if (getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
            Uri uri = Uri.parse(url);
            Intent bootIntent = new Intent(Intent.ACTION_VIEW, uri);
            // The external browser is used only if some app resolves the VIEW intent. Otherwise
            // the page opens in the SDK overlay.
            if (bootIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(bootIntent);
            } else {
                startUrlBySDK(url, title);
                LLog.e("startBrowserActivity", "activity.getPackageManager == null");
            }
        }else{
            startUrlBySDK(url, title);
        }
    }

    /**
     * The overlay is made visible and re-margined before the URL is loaded, so the page lays out
     * at its final size.
     */
    private void startUrlBySDK(String url, String title) {
        if (null != llWebView) {
            llWebView.setVisibility(View.VISIBLE);
            adjustUI(true);
            if (null != mSDKBrowser) {
                mSDKBrowser.setCustomTitle(title);
                mSDKBrowser.loadUrlPrivacy(true, url);
            }
        }
    }

    /**
     * In both branches the privacy view is reset to no margins. Only the overlay branch applies
     * mHeight, to llSafeArea.
     */
    protected void adjustUI(boolean showWebView){
        if(showWebView){
            //全面屏(无Notch)逻辑
            setContentViewMargin(privacyView, 0, 0);
            //刘海屏逻辑
            setContentViewMargin(llSafeArea, mHeight, 0);
        }else{
            //全面屏(无Notch)逻辑
            setContentViewMargin(privacyView, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放浏览器资源
        if (mSDKBrowser != null) {
            // Runs after super.onDestroy, so the browser is released once the activity's own
            // teardown is done.
            mSDKBrowser.clear();
        }
    }
}
