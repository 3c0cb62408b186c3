package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.ManagerCenter;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.List;

/**
 * Which login types this build can use, and their strategies. Third-party types need to be
 * listed in the config's login types and their SDK (component) must be present.
 */
public class LoginDependencyManager {

    private static final LoginDependencyManager INSTANCE = new LoginDependencyManager();

    private LoginDependencyManager() {
        PlayGamesManager.registerIfAvailable();
    }

    public static LoginDependencyManager getInstance() {
        return INSTANCE;
    }

    /** null when the type is off in this build. */
    public BaseLoginStrategy getLoginStrategy(Activity activity, LoginType type, BaseLoginStrategy.PreLoginListener listener) {
        if (!isLoginValid(type)) {
            return null;
        }
        if (type == LoginType.TYPE_QUICK_LOGIN) {
            return new QuickLoginStrategy(activity, listener);
        }
        if (type == LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN) {
            return new PgsLoginStrategy(activity, listener);
        }
        // auto login and Lilith accounts send what setLoginInfo holds
        return new BaseLoginStrategy(activity, type, listener);
    }

    public boolean isLoginValid(LoginType type) {
        if (type == LoginType.TYPE_AUTO_LOGIN || type == LoginType.TYPE_QUICK_LOGIN) {
            return true;
        }
        boolean foreign = SDKConfig.INSTANCE.isForeign();
        if (type == LoginType.TYPE_LILITH_LOGIN) {
            return foreign;
        }
        if (type == LoginType.TYPE_MOBILE_LOGIN) {
            return !foreign;
        }
        if (type == LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN) {
            return foreign && isConfigured(type)
                    && ManagerCenter.getInstance().getComponent(PlayGamesManager.COMPONENT_ID) != null;
        }
        // QQ, WeChat and Weibo have no SDK in this build
        return false;
    }

    private boolean isConfigured(LoginType type) {
        try {
            List<Integer> types = SDKConfig.INSTANCE.getConfigParams().getLoginTypes();
            return types != null && types.contains(type.getLoginType());
        } catch (Exception e) {
            return false;
        }
    }
}
