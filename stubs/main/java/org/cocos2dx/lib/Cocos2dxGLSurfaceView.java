// Stand-in for the Cocos2d-x engine (not available): org.cocos2dx.lib.Cocos2dxGLSurfaceView.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * There is no GL thread: queueEvent runs the event on the main looper, in order, as the GL thread
 * would run it after the caller returns.
 */
public class Cocos2dxGLSurfaceView extends SurfaceView {

    private static Cocos2dxGLSurfaceView mInstance;

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mInstance;
    }

    public void queueEvent(Runnable event) {
        glHandler.post(event);
    }
}
