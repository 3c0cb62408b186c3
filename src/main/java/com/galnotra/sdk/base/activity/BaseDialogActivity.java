package com.galnotra.sdk.base.activity;

import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.NotchUtils;

/**
 * SDK activity shown as a dialog: setContentView(int) puts the layout into a root container
 * (mRootView). The root fills the window when getIsFullScreen() is true, otherwise it is a
 * centred box. It is transparent until setBackgroundColor paints it.
 */
public class BaseDialogActivity extends BaseActivity {

    protected ViewGroup mRootView;

    @Override
    public void setContentView(int layoutResID) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        LayoutInflater.from(this).inflate(layoutResID, root, true);
        mRootView = root;
        int size = getIsFullScreen() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        setContentView(root, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    }

    public void setBackgroundColor(int color) {
        if (mRootView != null) {
            mRootView.setBackgroundColor(color);
        }
    }

    public boolean getIsFullScreen() {
        return false;
    }

    /**
     * Keeps the content out of the display cutout: mode 1 (portrait) pads the top, mode 2
     * (landscape) pads the left side by the cutout depth.
     */
    protected void doNotchHandler(int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        NotchUtils.doHandleNotch(this, height -> {
            LLog.d("lilith_notch", "BaseDialogActivity height is " + height);
            if (mRootView == null) {
                return;
            }
            int h = Math.max(height, 0);
            if (mode == 1) {
                mRootView.setPadding(0, h, 0, 0);
            } else if (mode == 2) {
                mRootView.setPadding(h, 0, 0, 0);
            }
        });
    }
}
