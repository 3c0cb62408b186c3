/*
 * Holds the data of the protocol 1 login answer as Gson fills it from the JSON keys named in
 * @SerializedName, with nested types for bound accounts, the payment limit and the real-name
 * state. Reference fields that have an initializer start non-null, and their getters also hand
 * back a new empty object when the field holds null, so callers can chain without checks. Fields
 * without an initializer may be null. Primitive fields read as 0 or false when their key is
 * absent.
 */
package com.galnotra.sdk.base.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The login answer (protocol 1 "data"), read with Gson. Fields have defaults so a missing key
 * reads as empty rather than null.
 */
public class UserPropertyConversion {

    @SerializedName("app_token")
    private String appToken;
    /**
     * Reads as 0 when app_uid is absent from the answer.
     */
    @SerializedName("app_uid")
    private long appUid;
    /**
     * No default, so this stays null when the answer has no charge_limit and getChargeLimit
     * callers must check for null.
     */
    @SerializedName("charge_limit")
    private ChargeLimit chargeLimit;
    /**
     * Starts as an empty Identity, so a missing identity key leaves every flag false, canPlay null
     * and ageLevel 0.
     */
    @SerializedName("identity")
    private Identity identity = new Identity();
    /**
     * Boxed, with 0 as the start value; getSvrTime also turns a null into 0.
     */
    @SerializedName("svr_time")
    private Long svrTime = 0L;
    @SerializedName("is_reg")
    private boolean isReg;
    @SerializedName("region")
    private String region;
    @SerializedName("ip")
    private String ip;
    @SerializedName("rest_points")
    private int restPoints;
    @SerializedName("open_id")
    private String openId;
    @SerializedName("gm_openid")
    private String gmOpenid;
    @SerializedName("sdk_region")
    private String sdkRegion;
    @SerializedName("need_bind_account")
    private boolean needBindAccount;
    @SerializedName("pgs_nick_name")
    private String pgsNickName;
    /**
     * The list starts empty, so an answer without bindings gives an empty list rather than null.
     */
    @SerializedName("bindings")
    private List<Integer> bindings = new ArrayList<>();
    @SerializedName("lilith_bindings")
    private List<LilithBindings> lilithBindings = new ArrayList<>();

    public String getAppToken() { return appToken; }
    public long getAppUid() { return appUid; }
    public ChargeLimit getChargeLimit() { return chargeLimit; }
    /**
     * The fallback Identity is not stored in the field, so each call on a null field returns a
     * different new object.
     */
    public Identity getIdentity() { return identity == null ? new Identity() : identity; }
    /**
     * Unboxes safely: a null field returns 0 instead of null.
     */
    public Long getSvrTime() { return svrTime == null ? 0L : svrTime; }
    public boolean getIsReg() { return isReg; }
    public String getRegion() { return region; }
    public String getIp() { return ip; }
    public int getRestPoints() { return restPoints; }
    public String getOpenId() { return openId; }
    public String getGmOpenid() { return gmOpenid; }
    public String getSdkRegion() { return sdkRegion; }
    public boolean getNeedBindAccount() { return needBindAccount; }
    public String getPgsNickName() { return pgsNickName; }
    /**
     * A null field gives a new empty list that is not kept; a non-null list is returned itself, so
     * changes through it change this object.
     */
    public List<Integer> getBindings() { return bindings == null ? new ArrayList<>() : bindings; }
    public List<LilithBindings> getLilithBindings() { return lilithBindings == null ? new ArrayList<>() : lilithBindings; }

    /** One Lilith account (email or phone) bound to the app account. */
    public static class LilithBindings {
        @SerializedName("type")
        private int type;
        @SerializedName("id")
        private String id;
        @SerializedName("has_pass")
        private boolean hasPass;
        @SerializedName("lilith_id")
        private long lilithId;
        @SerializedName("access_token")
        private String accessToken;

        public int getType() { return type; }
        public String getId() { return id; }
        public boolean isHasPass() { return hasPass; }
        public long getLilithId() { return lilithId; }
        public String getAccessToken() { return accessToken; }
    }

    /** Payment limit for minors; is_safe 0 means no limit. */
    public static class ChargeLimit {
        /**
         * Primitive, so a missing is_safe reads as 0, the value the class comment gives for no
         * limit.
         */
        @SerializedName("is_safe")
        private int isSafe;

        public int getIsSafe() { return isSafe; }
    }

    /** Real-name and age state. */
    public static class Identity {
        @SerializedName("auto_rn")
        private boolean autoRn;
        @SerializedName("is_rn")
        private boolean isRn;
        @SerializedName("is_adult")
        private boolean isAdult;
        /**
         * Boxed so that a missing can_play stays null, which callers can tell apart from an
         * explicit false.
         */
        @SerializedName("can_play")
        private Boolean canPlay;
        /**
         * Reads as 0 when age_level is absent.
         */
        @SerializedName("age_level")
        private int ageLevel;

        public boolean getAutoRn() { return autoRn; }
        public boolean getIsRn() { return isRn; }
        public boolean getIsAdult() { return isAdult; }
        public Boolean getCanPlay() { return canPlay; }
        public int getAgeLevel() { return ageLevel; }
    }
}
