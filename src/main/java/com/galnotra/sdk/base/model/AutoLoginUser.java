package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

/**
 * One remembered account, used for auto login and the account picker.
 */
public class AutoLoginUser extends User {

    public AutoLoginUser(long appUid, String appToken, LoginType loginType, String name, int lastLoginTime) {
        super(appUid, appToken, loginType);
        this.name = name == null ? "" : name;
        setLastLoginTime(lastLoginTime);
    }
}
