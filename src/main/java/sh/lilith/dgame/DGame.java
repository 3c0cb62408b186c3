/*
 * Runs the game as a Cocos2dx activity that hands lifecycle events to a platform object. The
 * static initializer loads the native libraries. onCreate registers this activity and context with
 * the shared DTConfigure singleton, then builds the tools, handler, platform and clip helpers on
 * it. Nearly every lifecycle callback calls super first and then forwards to the platform.
 * gameContext, gameActivity and dtclip are static, are set only inside onCreate, and are read by
 * static entry points and by subclasses, so those must not run before onCreate.
 */
package sh.lilith.dgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.chukong.cocosplay.client.CocosPlayClient;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxVideoView;
import org.cocos2dx.platform.Platform;
import org.cocos2dx.sdk.DTClip;
import org.cocos2dx.sdk.DTConfigure;
import org.cocos2dx.sdk.DTHandler;
import org.cocos2dx.sdk.DTPlatform;
import org.cocos2dx.sdk.DTTools;
import org.fmod.FMOD;

public class DGame extends Cocos2dxActivity {
    static {
        // If hellolua is missing, loading this class fails, whereas a failure to load fmod is only
        // printed and class loading continues.
        System.loadLibrary("hellolua");
        try {
            System.loadLibrary("fmod");
        } catch (UnsatisfiedLinkError ulError) {
            ulError.printStackTrace();
        }
    }

    public static native void onShareToFrientsResult(String tag, int status, String tips);

    private DTConfigure config;
    private DTPlatform platform;
    private DTHandler handler;
    private DTTools tools;
    private static DTClip dtclip;

    /**
     * Subclasses override this to choose the platform. onCreate calls it before setConfigure, so a
     * new platform must not need the configure object in its constructor.
     */
    protected DTPlatform newPlatform() {
        return new Platform();
    }


    public static void shareToFrientsResult(final String tag, final int status, final String uuid) {
        // Runs the native callback on the GL thread through the surface view's event queue instead
        // of on the caller's thread. The third value is passed to the native side as its tips
        // argument.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                DGame.onShareToFrientsResult(tag, status, uuid);
            }
        });

    }


    /**
     * These are assigned near the end of onCreate, and DGameMainActivity's permission checks read
     * gameContext.
     */
    static Context gameContext;
    static Activity gameActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosPlayClient.init(this, false);

        // The activity and context must be set on the configure object before the helpers below
        // are built with it. setConfigure must come before Init, and Init before
        // platform.onCreate.
        config = DTConfigure.getInstance();
        config.setActivity(this);
        config.setContext(this);
        tools = new DTTools(config);
        handler = new DTHandler(config);
        platform = newPlatform();
        platform.setConfigure(config);
        dtclip = new DTClip(config);
        platform.Init();

        platform.onCreate(savedInstanceState);
        gameActivity = this;
        gameContext = this;
        Cocos2dxVideoView.activityInstance = this;
        FMOD.init(this);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
        return new LuaGLSurfaceView(this);
    }

    @Override
    protected void onResume() {
        Log.i("DGame", "DGame onResume");
        super.onResume();
        platform.onResume();
    }

    @Override
    protected void onDestroy() {
        // FMOD is closed before super.onDestroy, and the platform is told last.
        FMOD.close();
        super.onDestroy();
        platform.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        platform.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("DGame", "DGame onStop");
        super.onStop();
        platform.onStop();
    }


    @Override
    protected void onPause() {
        Log.i("DGame", "DGame onPause");
        super.onPause();
        platform.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        platform.onNewIntent(intent);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        platform.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        platform.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        platform.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        platform.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Unlike the other callbacks, the platform sees the key before super handles it.
        platform.onKeyUpEvent(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    public void createCustomizePhoto(final int weight, final int hight) {
    }

    public void uploadPhoto(String id, String path, String isCustomize) {
    }


    /**
     * dtclip stays null until an onCreate has run, so an earlier call throws NullPointerException.
     * The method returns true without checking the copy.
     */
    public static boolean copyStringToSystem(String value) {
        dtclip.copyStringToSystem(value);
        return true;
    }


}
