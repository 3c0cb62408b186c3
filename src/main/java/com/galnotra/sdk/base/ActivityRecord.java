package com.galnotra.sdk.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the live SDK activities, kept on the main thread. BaseActivity pushes in onCreate and
 * pops in onDestroy; finishAll closes them from the top down.
 */
public class ActivityRecord {

    private static final ActivityRecord INSTANCE = new ActivityRecord();

    private final List<Activity> stack = new ArrayList<>();

    public static ActivityRecord getInstance() {
        return INSTANCE;
    }

    public synchronized void pushActivity(Activity activity) {
        if (activity != null && !stack.contains(activity)) {
            stack.add(activity);
        }
    }

    public synchronized void popActivity(Activity activity) {
        stack.remove(activity);
    }

    /**
     * Finishes from the top of the stack down. Activities flagged FLAG_DONT_FINISH_ON_FINISH_ALL
     * are skipped; one flagged FLAG_BARRIER_ON_FINISH_ALL stays open and ends the walk.
     */
    public synchronized void finishAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            int flag = activity instanceof BaseActivity ? ((BaseActivity) activity).getFlag() : 0;
            if ((flag & BaseActivity.FLAG_BARRIER_ON_FINISH_ALL) != 0) {
                break;
            }
            if ((flag & BaseActivity.FLAG_DONT_FINISH_ON_FINISH_ALL) != 0) {
                continue;
            }
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
