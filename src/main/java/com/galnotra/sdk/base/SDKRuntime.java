/*
 * Process-wide singleton that init fills from the application's lilith_sdk_* resources. Typed
 * values go into a Bundle for readable dumps and into ConfigParams for the rest of the SDK, and
 * the HTTP engine gets the common-parameter wrapper. Getters read the volatile fields without
 * locking, so they see either the defaults or a value from the latest init.
 */
package com.galnotra.sdk.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.base.config.AndroidResConfig;
import com.galnotra.sdk.base.config.ConfigParams;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.network.CommonRequestParamsWrapper;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

/**
 * Holds the application context and the loaded configuration.
 */
public class SDKRuntime {
    /**
     * Resource names are RES_PREFIX plus these keys, and the list a key sits in sets the type it
     * is read and stored as.
     */
    private static final String[] STRING_KEYS = {"version_name", "app_id", "game_id", "config_url",
            "pack_name", "vip_api", "vip_webview_url", "agreement_id", "agreement_url"};
    private static final String[] BOOL_KEYS = {"forbidden_login_or_register", "switcher_pup_auth",
            "switcher_is_vietnam", "switcher_show_scan", "switcher_show_vip_entrance"};
    private static final String[] INT_KEYS = {"server_port", "sls_log_level", "agreement_version"};

    private static final SDKRuntime INSTANCE = new SDKRuntime();

    /**
     * Volatile so that threads other than the one running init see the new context and config once
     * they are assigned.
     */
    private volatile Context applicationContext;
    private volatile ConfigParams configParams = new ConfigParams();
    private volatile Bundle resourceConfig = new Bundle();

    private SDKRuntime() {
    }

    public static SDKRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the application context and the build-time configuration (lilith_sdk_* resources).
     * Called again with another context, it starts over from the resources. From then on every
     * request built on the host list carries the common parameters.
     */
    public synchronized void init(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        applicationContext = app;
        SDKConfig.INSTANCE.setContext(app);
        Bundle bundle = new Bundle();
        for (String key : STRING_KEYS) {
            String name = ConfigParams.RES_PREFIX + key;
            String v = AndroidResConfig.getConfigValue(app, name, String.class, null);
            // A null lookup leaves the key out of the bundle rather than storing a null.
            if (v != null) bundle.putString(name, v);
        }
        for (String key : BOOL_KEYS) {
            String name = ConfigParams.RES_PREFIX + key;
            Boolean v = AndroidResConfig.getConfigValue(app, name, Boolean.class, null);
            if (v != null) bundle.putBoolean(name, v);
        }
        for (String key : INT_KEYS) {
            String name = ConfigParams.RES_PREFIX + key;
            Integer v = AndroidResConfig.getConfigValue(app, name, Integer.class, null);
            if (v != null) bundle.putInt(name, v);
        }
        // The new bundle replaces the old one whole, so keys from an earlier init do not linger.
        resourceConfig = bundle;
        configParams = ConfigParams.fromResources(app);
        HttpsEngine.getInstance().setRequestParamsWrapper(new CommonRequestParamsWrapper());
        LLog.setSLSLogLevel(configParams.getSlsLogLevel());
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public boolean isForeign() {
        return SDKConfig.INSTANCE.isForeign();
    }

    public ThreadManager getThreadManager() {
        return ThreadManager.getInstance();
    }

    public ConfigParams getConfigParamsInfo() {
        return configParams;
    }

    /**
     * The build-time settings by resource name, with the switches as the environment config left
     * them ({@code lilith_sdk_switcher_<key>}).
     */
    public Bundle getReadableConfigInfo() {
        // Copies the bundle, so callers' changes don't reach the stored config; a switch with a
        // null value is written as false.
        Bundle bundle = new Bundle(resourceConfig);
        for (Map.Entry<String, Boolean> e : configParams.getSwitches().entrySet()) {
            bundle.putBoolean(ConfigParams.SWITCH_PREFIX + e.getKey(), e.getValue() != null && e.getValue());
        }
        return bundle;
    }

    public void sendBroadcast(Intent intent) {
        // Reads the field once so a concurrent init can't swap the context between the check and
        // the send; before init the broadcast is dropped.
        Context context = applicationContext;
        if (context != null && intent != null) {
            context.sendBroadcast(intent);
        }
    }
}
