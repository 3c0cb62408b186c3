package com.galnotra.payment.common.h5mall;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.galnotra.sdk.base.BaseDialog;

/**
 * Spinner over an H5 page while navigation has not started. BaseDialog caps each show at 10 s;
 * it keeps the host's immersive bars hidden.
 */
public class H5LoadingDialog extends BaseDialog {

    public H5LoadingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
        }
        setFitsImmerseFlag(true);
        invalidateFitsImmerseFlagBeforeShow();
    }
}
