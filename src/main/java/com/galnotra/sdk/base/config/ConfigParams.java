/*
 * Holds the SDK settings that the rest of the SDK reads through getters, possibly from other
 * threads than the one that filled them. fromResources builds a complete instance, giving each
 * setting its default when its resource is absent. merge then overwrites it in place, key by key,
 * from a JSON object. Scalar fields are volatile and lists are swapped whole as unmodifiable
 * copies, so a reader sees either the old value or the new one. The switches map is the only state
 * changed in place, so it is synchronized.
 */
package com.galnotra.sdk.base.config;

import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.common.constant.ServerConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK configuration: first the build-time resources ({@link #fromResources}), then the
 * environment config fetched at init merged over them ({@link #merge}).
 */
public class ConfigParams {
    public static final String RES_PREFIX = "lilith_sdk_";
    /**
     * Prepended to each SWITCH_KEYS entry to name its boolean resource, e.g. "pup_auth" is read
     * from SWITCH_PREFIX + "pup_auth".
     */
    public static final String SWITCH_PREFIX = "lilith_sdk_switcher_";
    /** Switches read from the resources; the environment config may set any key. */
    static final String[] SWITCH_KEYS = {"pup_auth", "is_vietnam", "show_scan", "show_vip_entrance"};

    private volatile String configUrl;
    /**
     * Empty until the resources or merge supply at least one usable host.
     */
    private volatile List<String> sdkHostList = Collections.emptyList();
    private volatile int serverPort = ServerConstants.DEFAULT_PORT;
    private volatile String appId;
    private volatile String gameId;
    private volatile String packName;
    private volatile String vipApi;
    private volatile String vipWebViewUrl;
    /**
     * The same default that fromResources uses when the resource is missing.
     */
    private volatile int slsLogLevel = 6;
    /**
     * No resource feeds this flag; it stays false unless merge reads park_way_env_state.
     */
    private volatile boolean parkWayEnvState;
    private volatile boolean forbiddenLoginOrRegister;
    private volatile List<Integer> loginTypes = Collections.emptyList();
    /**
     * Every key is stored without the prefix. Iterating a synchronized map needs its lock held,
     * which getSwitches takes.
     */
    private final Map<String, Boolean> switches = Collections.synchronizedMap(new HashMap<>());
    private volatile String agreementId;
    private volatile long agreementVersion;
    private volatile String agreementUrl;

    public static ConfigParams fromResources(Context context) {
        ConfigParams p = new ConfigParams();
        // With a null context every read returns its default, so packName also ends up null.
        p.configUrl = AndroidResConfig.getConfigValue(context, "lilith_sdk_config_url", String.class, null);
        String[] hosts = AndroidResConfig.getConfigValue(context, "lilith_sdk_host_list", String[].class, null);
        if (hosts != null) {
            p.sdkHostList = normalizeHosts(java.util.Arrays.asList(hosts));
        }
        p.serverPort = AndroidResConfig.getConfigValue(context, "lilith_sdk_server_port", Integer.class, ServerConstants.DEFAULT_PORT);
        p.appId = AndroidResConfig.getConfigValue(context, "lilith_sdk_app_id", String.class, null);
        p.gameId = AndroidResConfig.getConfigValue(context, "lilith_sdk_game_id", String.class, null);
        // Falls back to the app's own package name when the resource is absent.
        p.packName = AndroidResConfig.getConfigValue(context, "lilith_sdk_pack_name", String.class,
                context == null ? null : context.getPackageName());
        p.vipApi = AndroidResConfig.getConfigValue(context, "lilith_sdk_vip_api", String.class, null);
        p.vipWebViewUrl = AndroidResConfig.getConfigValue(context, "lilith_sdk_vip_webview_url", String.class, null);
        p.slsLogLevel = AndroidResConfig.getConfigValue(context, "lilith_sdk_sls_log_level", Integer.class, 6);
        p.forbiddenLoginOrRegister = AndroidResConfig.getConfigValue(context, "lilith_sdk_forbidden_login_or_register", Boolean.class, false);
        int[] types = AndroidResConfig.getConfigValue(context, "lilith_sdk_login_types", int[].class, null);
        if (types != null) {
            List<Integer> list = new ArrayList<>();
            for (int t : types) {
                list.add(t);
            }
            p.loginTypes = Collections.unmodifiableList(list);
        }
        // Every listed key gets an entry, false when its resource is missing, so switches never
        // holds null for these keys.
        for (String key : SWITCH_KEYS) {
            p.switches.put(key, AndroidResConfig.getConfigValue(context, SWITCH_PREFIX + key, Boolean.class, false));
        }
        p.agreementId = AndroidResConfig.getConfigValue(context, "lilith_sdk_agreement_id", String.class, null);
        // Read as an integer resource and widened to long; a missing resource gives 0.
        p.agreementVersion = AndroidResConfig.getConfigValue(context, "lilith_sdk_agreement_version", Integer.class, 0);
        p.agreementUrl = AndroidResConfig.getConfigValue(context, "lilith_sdk_agreement_url", String.class, null);
        return p;
    }

    /**
     * Overrides the fields present in the environment config's {@code data} object; absent keys
     * keep their value. An empty host list is ignored.
     */
    public void merge(JSONObject env) {
        // A null object leaves every field as it was.
        if (env == null) {
            return;
        }
        JSONArray hosts = env.optJSONArray("sdk_host_list");
        if (hosts != null) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < hosts.length(); i++) {
                list.add(hosts.optString(i));
            }
            List<String> normalized = normalizeHosts(list);
            // An array that normalizes to nothing, e.g. ["", " / "], keeps the current hosts.
            if (!normalized.isEmpty()) {
                sdkHostList = normalized;
            }
        }
        // The current value is the fallback, so a value that cannot be read as an int keeps the
        // current port, while "8443" as a string is coerced to 8443.
        if (env.has("server_port")) serverPort = env.optInt("server_port", serverPort);
        if (env.has("pack_name")) packName = env.optString("pack_name");
        if (env.has("vip_api")) vipApi = env.optString("vip_api");
        if (env.has("vip_webview_url")) vipWebViewUrl = env.optString("vip_webview_url");
        // This is applied before the "switches" object, so a show_vip_entrance entry there
        // overrides this one.
        if (env.has("show_vip_entrance")) switches.put("show_vip_entrance", env.optBoolean("show_vip_entrance"));
        if (env.has("sls_log_level")) slsLogLevel = env.optInt("sls_log_level", slsLogLevel);
        if (env.has("park_way_env_state")) parkWayEnvState = env.optBoolean("park_way_env_state");
        if (env.has("forbidden_login_or_register")) {
            forbiddenLoginOrRegister = env.optBoolean("forbidden_login_or_register");
        }
        JSONArray types = env.optJSONArray("login_types");
        // Unlike hosts, an empty array replaces the list with an empty one; entries that are not
        // numbers become 0.
        if (types != null) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < types.length(); i++) {
                list.add(types.optInt(i));
            }
            loginTypes = Collections.unmodifiableList(list);
        }
        JSONObject sw = env.optJSONObject("switches");
        if (sw != null) {
            JSONArray names = sw.names();
            // names() is null for an empty object, which the loop condition covers.
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.optString(i);
                // Values that are not booleans become false; the strings "true" and "false" are
                // coerced.
                switches.put(key, sw.optBoolean(key));
            }
        }
        if (env.has("agreement_id")) agreementId = env.optString("agreement_id");
        // The current version is the fallback when the value cannot be read as a long.
        if (env.has("agreement_version")) agreementVersion = env.optLong("agreement_version", agreementVersion);
        if (env.has("agreement_url")) agreementUrl = env.optString("agreement_url");
    }

    /** Entries are "https://host": blanks are dropped, surrounding spaces and trailing "/" cut. */
    private static List<String> normalizeHosts(List<String> hosts) {
        List<String> list = new ArrayList<>();
        for (String h : hosts) {
            if (h == null) {
                continue;
            }
            String s = h.trim();
            // Strips repeated slashes as well, e.g. " h// " becomes "h", and a lone "/" becomes
            // empty and is dropped.
            while (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            if (!TextUtils.isEmpty(s)) {
                list.add(s);
            }
        }
        // Unmodifiable, so the list can be handed out by getSdkHostList without being copied.
        return Collections.unmodifiableList(list);
    }

    public boolean isSwitchOn(String key) {
        Boolean v = switches.get(key);
        // A missing key counts as off, and the null check avoids unboxing a null Boolean.
        return v != null && v;
    }

    /** A copy of the switches, keyed without the resource prefix. */
    public Map<String, Boolean> getSwitches() {
        // Copying under the map's own lock keeps a concurrent merge from changing it mid-copy.
        synchronized (switches) {
            return new HashMap<>(switches);
        }
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public List<String> getSdkHostList() {
        return sdkHostList;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getAppId() {
        return appId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getPackName() {
        return packName;
    }

    public String getVipApi() {
        return vipApi;
    }

    public String getVipWebViewUrl() {
        return vipWebViewUrl;
    }

    public boolean isShowVipEntrance() {
        return isSwitchOn("show_vip_entrance");
    }

    public int getSlsLogLevel() {
        return slsLogLevel;
    }

    public boolean isParkWayEnvState() {
        return parkWayEnvState;
    }

    public boolean isForbiddenLoginOrRegister() {
        return forbiddenLoginOrRegister;
    }

    public List<Integer> getLoginTypes() {
        return loginTypes;
    }

    public String getAgreementId() {
        return agreementId;
    }

    public long getAgreementVersion() {
        return agreementVersion;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }
}
