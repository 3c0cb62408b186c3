package com.galnotra.sdk.common.constant;

import com.galnotra.sdk.base.config.SDKConfig;

/**
 * A login type: the protocol's {@code type} code plus, for Lilith accounts (type 1), the
 * {@code auth_type} sub-type (1 = phone, 2 = email). Each type has one canonical instance, so
 * {@code ==} and map keys work. -1 means unset.
 */
public final class LoginType {

    public static final LoginType TYPE_NONE = new LoginType("TYPE_NONE", 0, -1);
    public static final LoginType TYPE_MOBILE_LOGIN = new LoginType("TYPE_MOBILE_LOGIN", 1, 1);
    public static final LoginType TYPE_LILITH_LOGIN = new LoginType("TYPE_LILITH_LOGIN", 1, 2);
    public static final LoginType TYPE_AUTO_LOGIN = new LoginType("TYPE_AUTO_LOGIN", 2, -1);
    public static final LoginType TYPE_QUICK_LOGIN = new LoginType("TYPE_QUICK_LOGIN", 3, -1);
    public static final LoginType TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN = new LoginType("TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN", 4, -1);
    public static final LoginType TYPE_QQ_LOGIN = new LoginType("TYPE_QQ_LOGIN", 5, -1);
    public static final LoginType TYPE_WECHAT_LOGIN = new LoginType("TYPE_WECHAT_LOGIN", 6, -1);
    public static final LoginType TYPE_WEIBO_LOGIN = new LoginType("TYPE_WEIBO_LOGIN", 7, -1);

    private static final LoginType[] VALUES = {TYPE_NONE, TYPE_MOBILE_LOGIN, TYPE_LILITH_LOGIN, TYPE_AUTO_LOGIN,
            TYPE_QUICK_LOGIN, TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN, TYPE_QQ_LOGIN, TYPE_WECHAT_LOGIN, TYPE_WEIBO_LOGIN};

    private final String name;
    private final int loginType;
    private final int authType;

    private LoginType(String name, int loginType, int authType) {
        this.name = name;
        this.loginType = loginType;
        this.authType = authType;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getAuthType() {
        return authType;
    }

    /**
     * Type 1 with no sub-type (authType <= 0) is the region's Lilith account: email abroad, phone
     * at home. An unknown code gives TYPE_NONE.
     */
    public static LoginType parseValue(int type, int authType) {
        if (type == 1) {
            if (authType == TYPE_MOBILE_LOGIN.authType) return TYPE_MOBILE_LOGIN;
            if (authType == TYPE_LILITH_LOGIN.authType) return TYPE_LILITH_LOGIN;
            return SDKConfig.INSTANCE.isForeign() ? TYPE_LILITH_LOGIN : TYPE_MOBILE_LOGIN;
        }
        for (LoginType value : VALUES) {
            if (value.loginType == type) return value;
        }
        return TYPE_NONE;
    }

    @Override
    public String toString() {
        return name;
    }
}
