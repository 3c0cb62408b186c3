package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.R;

/**
 * Toast with the SDK's own view, shown at the centre of the screen. A custom view is needed
 * because the gravity of plain text toasts is ignored from API 30. It is built and shown on the
 * main thread, so it may be called from any thread.
 */
public class CommonToast {

    private final Context context;
    private final CharSequence text;
    private final int duration;

    private CommonToast(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    public static CommonToast makeCommonText(Context context, CharSequence text, int duration) {
        return new CommonToast(context, text, duration);
    }

    public void showAtCenter() {
        if (context == null) {
            return;
        }
        Runnable task = () -> {
            View view = LayoutInflater.from(context).inflate(R.layout.lilith_sdk_common_toast, null);
            ((TextView) view.findViewById(R.id.lilith_sdk_common_toast_text)).setText(text);
            Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            toast.setView(view);
            toast.setDuration(duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
