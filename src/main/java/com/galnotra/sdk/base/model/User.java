package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

/**
 * The session record of a signed-in account: uid, app token, how it signed in and the
 * account details the login answer carried ({@link #userInfo}).
 */
public class User {

    public final UserInfo userInfo = new UserInfo();

    private final long appUid;
    private String appToken;
    private final LoginType loginType;
    protected String name = "";
    private boolean safe = true;
    private int lastLoginTime;

    public User(long appUid, String appToken, LoginType loginType) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
    }

    public long getAppUid() {
        return appUid;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getName() {
        return name;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public int getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(int lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}
