/*
 * Sends one sdk_login_finish event to ReporterCenter with the current user's uid, login type code
 * and new-registration flag, all as strings.
 */
package com.galnotra.sdk.account.report;

import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.report.ReporterCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a finished login of the current user.
 */
public final class LoginReporter {

    private LoginReporter() {
    }

    public static void reportLoginSuccess() {
        User user = UserManager.getInstance().getCurrentUser();
        // Called before a current user is set, it returns without reporting anything.
        if (user == null) {
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("app_uid", String.valueOf(user.getAppUid()));
        fields.put("login_type", String.valueOf(user.getLoginType().getLoginType()));
        fields.put("is_reg", String.valueOf(user.userInfo.isNewReg()));
        ReporterCenter.getInstance().reportEvent("sdk_login_finish", fields);
    }
}
