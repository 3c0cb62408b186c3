package com.galnotra.sdk.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Reads the depth of the display cutout (notch) from the platform window insets.
 */
public class NotchUtils {

    public interface Callback {
        void onResult(int height);
    }

    /**
     * Delivers the cutout depth in px on the UI thread, once the decor view is attached: the
     * largest of the safe insets top, left and right, or 0 without a cutout or below API 28.
     */
    public static void doHandleNotch(Activity activity, Callback callback) {
        if (activity == null || callback == null) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(() -> callback.onResult(getNotchHeight(decorView)));
    }

    private static int getNotchHeight(View decorView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        try {
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout == null) {
                return 0;
            }
            return Math.max(cutout.getSafeInsetTop(), Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
