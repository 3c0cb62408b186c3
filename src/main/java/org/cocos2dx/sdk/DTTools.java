package org.cocos2dx.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Carries everything Java tells Lua. Each call becomes one call of a Lua global function with one
 * string (see toLua), run on the GL thread; the methods may be called from any thread. The version
 * and address helpers are static.
 */
public class DTTools {
    private static final String TAG = "DTTools";

    protected DTConfigure config;

    public DTTools(DTConfigure config) {
        this.config = config;
        config.setTools(this);
    }

    private static PackageInfo packageInfo() {
        Context context = DTConfigure.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info", e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The MAC address of wlan0 as "aa:bb:...", or "" when the system does not reveal it. */
    public static String getAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            Log.e(TAG, "getAddress", e);
        }
        return "";
    }

    /** Login state: Lua function "setUserID" with {"login":bool,"token":..,"uid":..}. */
    public void setUserID(boolean login, String token, String uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("login", login);
            json.put("token", token);
            json.put("uid", uid);
        } catch (JSONException e) {
            Log.e(TAG, "setUserID", e);
        }
        toLua("setUserID", json.toString());
    }

    /** An SDK event: the Lua function named by the event gets the data. */
    public void SDKFireEventToLua(String event, String data) {
        toLua(event, data);
    }

    /** A value for Lua: the Lua function named by the key gets the value. */
    public void doSetDataToLua(String key, String value) {
        toLua(key, value);
    }

    public void setgBundleVersion(String version) {
        toLua("setgBundleVersion", version);
    }

    public void setDeviceID(String deviceID) {
        toLua("setDeviceID", deviceID);
    }

    /** SDK initialisation finished: Lua may log in now. */
    public void SDKInit() {
        toLua("SDKInit", "");
    }

    /** A payment succeeded. */
    public void purchaseDone() {
        toLua("purchaseDone", "");
    }

    private void toLua(final String function, final String value) {
        Runnable call = () -> Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, value);
        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        if (view != null) {
            view.queueEvent(call);
        } else {
            call.run();
        }
    }
}
