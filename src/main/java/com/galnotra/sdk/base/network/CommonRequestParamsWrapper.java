/*
 * Builds a request's full parameter map: app_id and game_id from the runtime config, app_uid and
 * app_token from the current user, then the request's own parameters.
 */
package com.galnotra.sdk.base.network;

import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.ConfigParams;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds app_id, game_id and, when a user is logged in, app_uid and app_token. A request's own
 * parameters win over these.
 */
public class CommonRequestParamsWrapper implements RequestParamsWrapper {
    @Override
    public Map<String, String> wrapRequestParams(Map<String, String> params) {
        // A new map on every call, so the caller's map is never modified.
        Map<String, String> result = new HashMap<>();
        ConfigParams config = SDKRuntime.getInstance().getConfigParamsInfo();
        if (config.getAppId() != null) {
            result.put("app_id", config.getAppId());
        }
        if (config.getGameId() != null) {
            result.put("game_id", config.getGameId());
        }
        User user = UserManager.getInstance().getCurrentUser();
        // Uid and token go in together or not at all: a user with uid 0 or no token adds neither.
        if (user != null && user.getAppUid() > 0 && user.getAppToken() != null) {
            result.put("app_uid", String.valueOf(user.getAppUid()));
            result.put("app_token", user.getAppToken());
        }
        // Copied last so request keys overwrite the common ones; e.g. params {app_id=7} gives
        // app_id 7 whatever the config holds.
        if (params != null) {
            result.putAll(params);
        }
        return result;
    }
}
