package sh.lilith.dgame;

import android.app.Application;

import org.cocos2dx.platform.LilithPlatform;

/**
 * The game's Application: the SDK is set up here, before any activity, as
 * LilithPlatform.doSdkInit requires.
 */
public class DGameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LilithPlatform.doSdkInit(this);
    }
}
