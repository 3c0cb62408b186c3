package com.galnotra.sdk.account.base.handler;

import android.os.Bundle;

import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.ParamsUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a login type (email, phone, Play Games, ...) to the current account (protocol 2). On
 * success the type joins the current user's bound types, then BindObservers are told.
 */
public class BindHandler extends BaseProtoHandler {

    /** Links Play Games (auth_code, player_id) to the current account. */
    public void linkPGS(Map<String, String> params, Bundle extra) {
        Map<String, String> request = new HashMap<>(params);
        request.put("type", String.valueOf(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN.getLoginType()));
        bind(request, extra);
    }

    /**
     * Sends the bind of the current account; {@code params} holds "type" (and "auth_type") plus the
     * credentials. Without a current user the bind fails with 40000009.
     */
    public void bind(Map<String, String> params, Bundle extra) {
        User user = UserManager.getInstance().getCurrentUser();
        Map<String, String> request = new HashMap<>(params);
        if (user == null) {
            notifyObservers(PROTO_BIND, false, 40000009, request, null);
            return;
        }
        request.put("app_uid", String.valueOf(user.getAppUid()));
        request.put("app_token", user.getAppToken());
        sendHttpsRequest(PROTO_BIND, request, extra);
    }

    @Override
    protected void onReceive(int protocol, Map<String, String> requestAttrs, Bundle bundleAttrs, boolean bSuccess,
                             int errCode, JSONObject bodyObj) {
        if (bSuccess && requestAttrs != null) {
            User user = UserManager.getInstance().getCurrentUser();
            if (user != null && String.valueOf(user.getAppUid()).equals(requestAttrs.get("app_uid"))) {
                String authType = requestAttrs.get("auth_type");
                LoginType type = LoginType.parseValue(ParamsUtils.safeParseInteger(requestAttrs.get("type")),
                        authType == null ? -1 : ParamsUtils.safeParseInteger(authType));
                Map<String, String> bound = new HashMap<>();
                String account = requestAttrs.get("account");
                bound.put("bound_id", account != null ? account : requestAttrs.get("player_id"));
                user.userInfo.addBoundLoginType(type, bound);
                if (type == LoginType.TYPE_LILITH_LOGIN && account != null) {
                    user.userInfo.setBindEmail(account);
                } else if (type == LoginType.TYPE_MOBILE_LOGIN && account != null) {
                    user.userInfo.setBindPhone(account);
                }
            }
        }
        notifyObservers(protocol, bSuccess, errCode, requestAttrs, bodyObj);
    }
}
