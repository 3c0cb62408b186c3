package org.cocos2dx.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Holds what the game shell shares: the game activity and context, DTTools and the platform (both
 * register themselves: DTTools when built, the platform in setConfigure).
 * The Lua side reaches the platform through getInstance().getPlatform().
 */
public class DTConfigure {
    private static final DTConfigure instance = new DTConfigure();

    private Activity activity;
    private Context context;
    private DTTools tools;
    private DTPlatform platform;

    public static DTConfigure getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public DTTools getTools() {
        return tools;
    }

    public void setTools(DTTools tools) {
        this.tools = tools;
    }

    /** Nothing reads the URL tools back. */
    public void setURLTools(DTURLTools urlTools) {
    }

    public DTPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(DTPlatform platform) {
        this.platform = platform;
    }
}
