package org.cocos2dx.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Base of the game's platform objects: the calls the Lua side makes (login, purchase, getParam,
 * doExtra, ...) and the activity lifecycle that DGame forwards. The defaults do nothing, getParam
 * answers "" and doExtra logs the name it does not know. setConfigure registers the platform on the
 * configure object, where the Lua side finds it.
 */
public class DTPlatform {
    protected DTConfigure config;
    protected String LogTag = "DTPlatform";

    private static int notchHeight = 0;

    /** Called by the splash screen with the width of a notch on the left edge, in pixels. */
    public static void setNotchHeight(int height) {
        notchHeight = height;
    }

    /** Read by the Lua side to keep its UI clear of the notch. */
    public static int getNotchHeight() {
        return notchHeight;
    }

    public void setConfigure(DTConfigure config) {
        this.config = config;
        config.setPlatform(this);
    }

    public void Init() {
    }

    /** Nothing reads the platform id back. */
    public void setID(int id) {
    }

    protected void log(String msg) {
        Log.d(LogTag, msg);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onBackPressed() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onKeyUpEvent(int keyCode, KeyEvent event) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void openLoginCenter() {
    }

    public void exit() {
    }

    public void logoff() {
    }

    public void switchAccount() {
    }

    public void purchase(String param) {
    }

    public void initCustomerService(boolean isDebug) {
    }

    public void openCustomerService(String param) {
    }

    public void dealGameData(String param) {
    }

    public void reportEvent(String eventName, String param) {
    }

    public String getParam(String key) {
        return "";
    }

    public void doExtra(String functionName, String param) {
        log("doExtra: unknown function " + functionName);
    }
}
