package com.galnotra.sdk.account.base.manager;

import com.galnotra.sdk.base.autologin.AutoLoginUtil;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserDetail;
import com.galnotra.sdk.base.model.VipInfo;

/**
 * The in-memory session: current user (null = logged out), its platform detail, the last role
 * the game reported and the VIP state.
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    private volatile User currentUser;
    private volatile UserDetail currentUserDetail;
    private volatile boolean login;
    private volatile RoleInfo roleInfo;
    private volatile VipInfo vipInfo;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /** null logs out: the platform detail, role and VIP state of the old user go with it. */
    public void setCurrentUser(User user) {
        if (user == null || currentUser == null || currentUser.getAppUid() != user.getAppUid()) {
            currentUserDetail = null;
            roleInfo = null;
            vipInfo = null;
        }
        if (user == null) login = false;
        currentUser = user;
    }

    public void setCurrentUserDetail(UserDetail detail) {
        currentUserDetail = detail;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    /** The most recent remembered account, or null while auto login is disabled. */
    public User getAutoLoginUser() {
        return AutoLoginUtil.INSTANCE.isAutoLoginEnabled() ? AutoLoginUtil.INSTANCE.getLastAutoLoginUser() : null;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }
}
