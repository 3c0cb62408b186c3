// Stand-in for the Cocos2d-x engine (not available): org.cocos2dx.lib.Cocos2dxHelper.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The key-value calls use the SharedPreferences file that the engine's cc.UserDefault shares with
 * Lua ("Cocos2dxPrefsFile"); init is called by Cocos2dxActivity.onCreate.
 */
public class Cocos2dxHelper {
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static Context sContext;

    /**
     * Keeps only the application context. The engine's init also sets up its native side, sound
     * and assets, and this stub does none of that.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        if (sContext == null) {
            throw new IllegalStateException("Cocos2dxHelper.init has not run");
        }
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static float getFloatForKey(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setFloatForKey(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
