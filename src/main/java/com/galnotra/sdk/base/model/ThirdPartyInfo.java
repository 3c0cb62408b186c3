/*
 * An immutable value: the constructor sets all four fields once and they are only read afterwards.
 * Nothing is checked, so openId or accessToken is null if the caller passes null.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

/**
 * The third-party credentials an account signed in with.
 */
public class ThirdPartyInfo {

    private final long appUid;
    private final LoginType loginType;
    private final String openId;
    private final String accessToken;

    public ThirdPartyInfo(long appUid, LoginType loginType, String openId, String accessToken) {
        this.appUid = appUid;
        this.loginType = loginType;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public long getAppUid() { return appUid; }
    public LoginType getLoginType() { return loginType; }
    public String getOpenId() { return openId; }
    public String getAccessToken() { return accessToken; }
}
