package org.cocos2dx.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The UI-thread handler of the game shell.
 */
public class DTHandler extends Handler {
    public DTHandler(DTConfigure config) {
        super(Looper.getMainLooper());
    }
}
