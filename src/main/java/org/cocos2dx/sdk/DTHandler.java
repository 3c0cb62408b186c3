package org.cocos2dx.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The UI-thread handler of the game shell: calls that come from Lua on the GL thread and show
 * toasts, dialogs or activities are posted through it. It registers itself on the configure object.
 */
public class DTHandler extends Handler {
    protected DTConfigure config;

    public DTHandler(DTConfigure config) {
        super(Looper.getMainLooper());
        this.config = config;
        config.setHandler(this);
    }
}
