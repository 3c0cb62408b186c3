package org.cocos2dx.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Holds what the game shell shares: the game activity and context, and the helpers that register
 * themselves when built (DTTools, DTHandler, DTURLTools) and the platform (set in setConfigure).
 * The Lua side reaches the platform through getInstance().getPlatform().
 */
public class DTConfigure {
    private static final DTConfigure instance = new DTConfigure();

    private Activity activity;
    private Context context;
    private DTTools tools;
    private DTHandler handler;
    private DTURLTools urlTools;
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

    public DTHandler getHandler() {
        return handler;
    }

    public void setHandler(DTHandler handler) {
        this.handler = handler;
    }

    public void setURLTools(DTURLTools urlTools) {
        this.urlTools = urlTools;
    }

    public DTPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(DTPlatform platform) {
        this.platform = platform;
    }
}
