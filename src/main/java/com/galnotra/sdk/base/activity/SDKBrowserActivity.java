/*
 * Hosts an in-app web page in an Activity that takes its URL, title and orientation from the
 * launching Intent. onCreate asks for fullscreen and short-edge cutout layout on API 28+, fixes
 * the orientation, builds the SDKBrowser view through initView, then loads the page from either
 * the Intent extras or a restored Bundle. onSaveInstanceState writes the current URL and title
 * under the same keys, so both sources are read alike. File-chooser results come back through
 * onActivityResult to the callback SDKBrowser handed over. onDestroy releases the browser and
 * broadcasts a close notice within the app's own package.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.web.SDKBrowser;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.NotchUtils;

public class SDKBrowserActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SDKBrowserActivity";

    public static final String EXTRA_URL = "extra_url";

    public static final String EXTRA_CUSTOM_TITLE = "extra_title";

    public static final String EXTRA_ORIENTATION = "extra_orientation";

    private SDKBrowser mSDKBrowser;

    private ImageButton mBtnBack;

    /**
     * Set by SDKBrowser's upload callback and answered in onActivityResult; stays null until the
     * page opens a file chooser.
     */
    private ValueCallback<Uri[]> uploadMessages;

    /**
     * Decides which margin setContentViewMargin applies; taken from the Intent extra or, without
     * it, from BaseActivity's shared orientation.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Request code that onActivityResult matches to route a file-chooser result to uploadMessages.
     */
    public static final int REQUEST_SELECT_FILE = 12345;

    private FrameLayout llSafeArea;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window tweaks are best effort: any failure is only printed and the page still loads.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final View decorView = getWindow().getDecorView();
                // Hide the status bar.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);

                final WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        // With a null Intent nothing below runs, so no view is inflated and mBtnBack stays unset.
        if (intent != null) {
            if (intent.hasExtra(EXTRA_ORIENTATION)) {
                this.orientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                this.setRequestedOrientation(orientation);
            } else {
                this.orientation = BaseActivity.getOrientation();
            }
            initView();
            // A non-null savedInstanceState wins, so after recreation the page last shown, as
            // saved in onSaveInstanceState, is reloaded instead of the original extra URL.
            loadUrl(savedInstanceState == null ? intent.getExtras() : savedInstanceState);
            // Looked up only after initView has called setContentView, since findViewById searches
            // the content view.
            mBtnBack = findViewById(R.id.ib_back);
            mBtnBack.setOnClickListener(this);
        }
    }

    private void initView() {
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.lilith_sdk_browser, null);

        llSafeArea = view.findViewById(R.id.ll_common_web_safe);
        mSDKBrowser = new SDKBrowser(this, view);
        // Keeps the chooser callback so onActivityResult can deliver the picked files.
        mSDKBrowser.setOnUploadMessageCallback((uploadMessages) -> {
            this.uploadMessages = uploadMessages;
        });

        mSDKBrowser.setOnWebViewLifecycleCallback(this::shouldOverrideUrlLoading);
        this.setContentView(view);

        // 刘海处理
        NotchUtils.doHandleNotch(this, height -> {
            LLog.d("lilith_notch", "BaseDialogActivity height is " + height);
            setContentViewMargin(height);
        });
    }

    /**
     * Pushes the safe-area container away from the cutout on the side it occupies for the current
     * orientation: the left in landscape and user modes, the top in portrait modes, and no margin
     * otherwise, reverse landscape included. Negative heights become 0. Example: LANDSCAPE with
     * height 80 gives leftMargin 80 and topMargin 0, while PORTRAIT gives topMargin 80.
     */
    protected void setContentViewMargin(int height) {
        if (height <= 0) {
            height = 0;
        }
        if (llSafeArea == null) {
            return;
        }
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llSafeArea.getLayoutParams();
            if (layoutParams == null) {
                // A fresh match-parent set is used when the view has no params yet.
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_USER:
                    layoutParams.leftMargin = height;
                    layoutParams.topMargin = 0;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = height;
                    break;
                default:
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = 0;
                    break;
            }
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = 0;

            llSafeArea.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUrl(Bundle bundle) {
        if (bundle == null || mSDKBrowser == null) {
            LLog.e(TAG, "bundle or mSDKBrowser is null");
            return;
        }

        mSDKBrowser.setCustomTitle(bundle.getString(EXTRA_CUSTOM_TITLE));
        mSDKBrowser.loadUrl(bundle.getString(EXTRA_URL));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessages != null) {
                Uri[] result = null;
                try {
                    // If parsing throws, null is still delivered, so the pending chooser request
                    // is answered either way.
                    result = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadMessages.onReceiveValue(result);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSDKBrowser != null) {
            outState.putString(EXTRA_URL, mSDKBrowser.getUrl());
            outState.putString(EXTRA_CUSTOM_TITLE, mSDKBrowser.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        // The browser gets the first chance to consume the press; only when it declines does the
        // Activity close. With no browser the press is ignored.
        if (mSDKBrowser != null && !mSDKBrowser.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The browser is cleared and dropped before the close broadcast is sent.
        if (mSDKBrowser != null) {
            mSDKBrowser.clear();
            mSDKBrowser = null;
        }
        sendCloseCallback();
    }

    private void sendCloseCallback() {
        // The broadcast is limited to this app's package and carries type 33.
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
        intent.setPackage(SDKRuntime.getInstance().getApplicationContext().getPackageName());
        intent.putExtra("type", 33);
        SDKRuntime.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Empty hook passed to SDKBrowser as its lifecycle callback; subclasses override it to react
     * to URL loads.
     */
    protected void shouldOverrideUrlLoading(WebView webView, String url) {

    }
}
