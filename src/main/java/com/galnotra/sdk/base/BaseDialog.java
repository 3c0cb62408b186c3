/*
 * A dialog tied to a host Activity held through a SoftReference; it shows only while that host is
 * present and not finishing, and it dismisses itself on a UI-thread timer after each show. init
 * replaces the four listener slots with wrappers, so the dialog's own onShow, onCancel, onDismiss
 * and onKey run first and any caller listener runs after. When the immerse flag is on, the window
 * is made non-focusable before showing, and onShow copies the host's system UI visibility onto the
 * dialog before restoring focusability.
 */
package com.galnotra.sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.SoftReference;

public class BaseDialog extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
    private static final String TAG = "BaseDialog";

    /**
     * A SoftReference, so under memory pressure the host can be collected. getActivity then
     * returns null, and show and dismiss skip the window calls.
     */
    protected SoftReference<Context> mContextRef;
    /**
     * When true, cancelling the dialog also calls the host activity's onBackPressed.
     */
    protected boolean bCallActivityBackOnCancel = false;
    protected boolean bFitsImmerseFlag = false;

    public BaseDialog(Context context) {
        super(context);
        init(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected BaseDialog(Context context, boolean cancelable,
                         OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    protected void init(Context context) {
        this.mContextRef = new SoftReference<Context>(context);

        // Installs the wrapper listeners with no caller listener, so the dialog's own hooks run
        // even if callers never set any.
        setOnCancelListener(null);
        setOnShowListener(null);
        setOnKeyListener(null);
        setOnDismissListener(null);

        // bFitsImmerseFlag is still false during construction, so this call adds no flag. Call it
        // again after setFitsImmerseFlag(true).
        invalidateFitsImmerseFlagBeforeShow();
    }

    public void setCallActivityBackOnCancel(boolean callActivityBackOnCancel) {
        this.bCallActivityBackOnCancel = callActivityBackOnCancel;
    }

    /**
     * 显示前添加FLAG_NOT_FOCUSABLE, 显示时同步宿主Activity的系统UI可见性后再清除该标记
     *
     * @param bFitsImmerseFlag 是否需要适配沉浸模式
     */
    public void setFitsImmerseFlag(boolean bFitsImmerseFlag) {
        this.bFitsImmerseFlag = bFitsImmerseFlag;
    }

    /**
     * Acts only when bFitsImmerseFlag is already true. It must run before show, because onShow is
     * what clears FLAG_NOT_FOCUSABLE.
     */
    public void invalidateFitsImmerseFlagBeforeShow() {
        if (this.bFitsImmerseFlag) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void setOnShowListener(final OnShowListener listener) {
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BaseDialog.this.onShow(dialog);
                if (listener != null) {
                    listener.onShow(dialog);
                }
            }
        });
    }

    @Override
    public void setOnCancelListener(final OnCancelListener listener) {
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BaseDialog.this.onCancel(dialog);
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        });
    }

    @Override
    public void setOnDismissListener(final OnDismissListener listener) {
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BaseDialog.this.onDismiss(dialog);
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }

    @Override
    public void setOnKeyListener(final OnKeyListener onKeyListener) {
        super.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog's own onKey result is ignored. Only the caller's listener decides
                // whether the key is consumed, and the result is false when there is no such
                // listener.
                BaseDialog.this.onKey(dialog, keyCode, event);
                if (onKeyListener != null) {
                    return onKeyListener.onKey(dialog, keyCode, event);
                }
                return false;
            }
        });
    }

    /**
     * Posted by showDelayed and removed by both show and dismiss, so either of them cancels a
     * pending delayed show.
     */
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * Returns at once when the dialog is already showing, so an existing dismiss timer is not
     * reset. Otherwise it shows only for a non-finishing Activity host, but it arms the dismiss
     * timer in either case; for example, show(3000) cancels pending tasks and dismisses 3000 ms
     * later.
     */
    public void show(int timeOut) {
        if (isShowing())
            return;

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            try {
                super.show();
            } catch (Exception e) {
                LLog.w(TAG, "show:", e);
            }
        }

        try {
            ThreadManager.getUIHandler().removeCallbacks(showTask);
            ThreadManager.getUIHandler().removeCallbacks(dismissTask);
            ThreadManager.getUIHandler().postDelayed(dismissTask, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 默认展示10秒后自动关闭
    @Override
    public void show() {
        show(10 * 1000);
    }

    /**
     * The delayed task calls show(), so the ten-second auto-dismiss starts when the show actually
     * runs.
     */
    public void showDelayed(int timeOut) {
        ThreadManager.getUIHandler().postDelayed(showTask, timeOut);
    }

    @Override
    public void dismiss() {
        // Pending tasks are cancelled before the isShowing check, so dismissing a hidden dialog
        // still cancels a queued showDelayed.
        ThreadManager.getUIHandler().removeCallbacks(showTask);
        ThreadManager.getUIHandler().removeCallbacks(dismissTask);

        if (!isShowing())
            return;

        Activity activity = getActivity();
        // With the host gone, super.dismiss is skipped; a finishing host still has the window
        // removed, so it does not leak.
        if (activity != null) {
            try {
                super.dismiss();
            } catch (Exception e) {
                LLog.w(TAG, "dismiss:", e);
            }
        }
    }

    /**
     * Returns null for a non-Activity context or a cleared reference; callers treat null as having
     * no host.
     */
    public Activity getActivity() {
        if (mContextRef == null)
            return null;
        Context context = mContextRef.get();
        if (context instanceof Activity)
            return (Activity) context;
        return null;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Copies only the host decor's visibility bits. FLAG_NOT_FOCUSABLE is cleared afterward
        // even when there is no host, so the dialog can take input in either case.
        if (bFitsImmerseFlag) {
            Window window = getWindow();
            if (window != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    try {
                        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView()
                                .getSystemUiVisibility());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Activity activity = getActivity();
        // Only a cancellation, such as a back press or a touch outside the dialog, reaches here; a
        // plain dismiss call does not.
        if (bCallActivityBackOnCancel && activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Consumes nothing by default, and the key wrapper ignores this return value.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }

}
