/*
 * Mutable account details filled in from a login answer through setters, plus a map from each
 * bound login type to its info. The scalar fields are unsynchronized, while every method touching
 * the bound-type map is synchronized on this instance, so reads and writes of that map from
 * different threads do not interleave. The two has-bind checks test fixed sets of login types
 * against that map.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Account details from the login answer: identity state, region, VIP ids and the login types
 * bound to the account (each with its "bound_id").
 */
public class UserInfo {

    private boolean newReg;
    private boolean identified;
    private boolean abusePrevented;
    /**
     * Starts true, so an answer that never sets it leaves the account allowed to play.
     */
    private boolean canPlay = true;
    private int ageLevel;
    private String userRegion;
    private String ip;
    private int restPoint;
    private String openId;
    private String gmOpenId;
    private String sdkServerRegion;
    private boolean needBindAccount;
    private String bindPGSName;
    /**
     * Bind email and phone are never null: they start empty and their setters turn null into an
     * empty string.
     */
    private String bindEmail = "";
    private String bindPhone = "";
    private boolean hasPass;
    private String lilithId;
    private String lilithToken;
    /**
     * LinkedHashMap keeps login types in the order they were first added; adding a type again
     * replaces its info without moving it.
     */
    private final Map<LoginType, Map<String, String>> boundLoginTypes = new LinkedHashMap<>();

    public boolean isNewReg() { return newReg; }
    public void setNewReg(boolean newReg) { this.newReg = newReg; }
    public boolean isIdentified() { return identified; }
    public void setIdentified(boolean identified) { this.identified = identified; }
    public void setAbusePrevented(boolean abusePrevented) { this.abusePrevented = abusePrevented; }
    public void setCanPlay(boolean canPlay) { this.canPlay = canPlay; }
    public void setAgeLevel(int ageLevel) { this.ageLevel = ageLevel; }
    public String getUserRegion() { return userRegion; }
    public void setUserRegion(String userRegion) { this.userRegion = userRegion; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public void setRestPoint(int restPoint) { this.restPoint = restPoint; }
    /**
     * These underscored accessors are the only way to reach openId.
     */
    public String getOpen_id() { return openId; }
    public void setOpen_id(String openId) { this.openId = openId; }
    public String getGmOpenId() { return gmOpenId; }
    public void setGmOpenId(String gmOpenId) { this.gmOpenId = gmOpenId; }
    public void setSdkServerRegion(String sdkServerRegion) { this.sdkServerRegion = sdkServerRegion; }
    public void setNeedBindAccount(boolean needBindAccount) { this.needBindAccount = needBindAccount; }
    public void setBindPGSName(String bindPGSName) { this.bindPGSName = bindPGSName; }
    public String getBindEmail() { return bindEmail; }
    public void setBindEmail(String bindEmail) { this.bindEmail = bindEmail == null ? "" : bindEmail; }
    public String getBindPhone() { return bindPhone; }
    public void setBindPhone(String bindPhone) { this.bindPhone = bindPhone == null ? "" : bindPhone; }
    public void setHasPass(boolean hasPass) { this.hasPass = hasPass; }
    public String getLilithId() { return lilithId; }
    public void setLilithId(String lilithId) { this.lilithId = lilithId; }
    public void setLilithToken(String lilithToken) { this.lilithToken = lilithToken; }

    public synchronized void addBoundLoginTypes(Map<LoginType, Map<String, String>> types) {
        // A null map is ignored; types already present get the new info.
        if (types != null) boundLoginTypes.putAll(types);
    }

    public synchronized void addBoundLoginType(LoginType type, Map<String, String> info) {
        // A null type is skipped, but a null info map is stored, and containsLoginType then
        // reports the type as bound.
        if (type != null) boundLoginTypes.put(type, info);
    }

    public synchronized void removeBoundLoginType(LoginType type) {
        // Removing a type that is absent changes nothing.
        boundLoginTypes.remove(type);
    }

    public synchronized Set<LoginType> getBoundLoginTypes() {
        // Returns a copy in insertion order, so later adds or removes do not show in the returned
        // set, and it cannot be used to change the map.
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(boundLoginTypes.keySet()));
    }

    public synchronized boolean containsLoginType(LoginType type) {
        return boundLoginTypes.containsKey(type);
    }

    /** Abroad an account counts as bound once it has a Lilith (email) account or Play Games. */
    public synchronized boolean abroadHasBindAnyOne() {
        // containsLoginType takes the monitor this method already holds, which Java allows because
        // monitors are reentrant. For example, a map holding only TYPE_MOBILE_LOGIN makes this
        // false but domesticHasBindAnyOne true.
        return containsLoginType(LoginType.TYPE_LILITH_LOGIN)
                || containsLoginType(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN);
    }

    /** At home an account counts as bound once it has a phone, QQ, WeChat or Weibo. */
    public synchronized boolean domesticHasBindAnyOne() {
        // True when any one of these four types is bound.
        return containsLoginType(LoginType.TYPE_MOBILE_LOGIN) || containsLoginType(LoginType.TYPE_QQ_LOGIN)
                || containsLoginType(LoginType.TYPE_WECHAT_LOGIN) || containsLoginType(LoginType.TYPE_WEIBO_LOGIN);
    }
}
