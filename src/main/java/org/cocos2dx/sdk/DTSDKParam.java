/*
 * Holds mutable static settings read straight from the class without an instance: string
 * environment identifiers for debug and release builds, an app identifier, and integer identifiers
 * keyed by region suffix.
 */
package org.cocos2dx.sdk;

public abstract class DTSDKParam {

    public static String parkway_cbt_env_id_debug = "PARKWAY_CBT_ENV_ID_DEBUG_PLACEHOLDER";
    public static String parkway_cbt_env_id = "PARKWAY_CBT_ENV_ID_PLACEHOLDER";

    public static String parkway_env_id_debug = "PARKWAY_ENV_ID_DEBUG_PLACEHOLDER";
    public static String parkway_env_id = "PARKWAY_ENV_ID_PLACEHOLDER";

    public static String parkway_zian_env_id = "PARKWAY_ZIAN_ENV_ID_PLACEHOLDER";


    public static String psp_app_id = "PSP_APP_ID_PLACEHOLDER";


    /**
     * TW_CBT and TW share the value 501, so a comparison cannot tell these two apart.
     */
    public static int LILITH_ID_TW_CBT = 501;
    public static int LILITH_ID_TW = 501;
    public static int LILITH_ID_JP = 502;
    public static int LILITH_ID_KR = 503;
    public static int LILITH_ID_SEA = 504;
    public static int LILITH_ID_US = 601;

    public DTSDKParam() {
    }
}
