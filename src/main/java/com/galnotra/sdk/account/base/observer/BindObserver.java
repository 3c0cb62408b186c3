package com.galnotra.sdk.account.base.observer;

import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.observer.BaseObserver;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Internal observer of bind results (protocol 2). Arguments of the cmd: success, errCode,
 * request map, response data.
 */
public abstract class BindObserver extends BaseObserver {

    @Override
    @SuppressWarnings("unchecked")
    protected void onUpdate(int cmd, Object... args) {
        if (cmd != BaseProtoHandler.PROTO_BIND || args == null || args.length < 4) {
            return;
        }
        boolean success = (Boolean) args[0];
        int errCode = (Integer) args[1];
        Map<String, String> request = (Map<String, String>) args[2];
        JSONObject response = (JSONObject) args[3];
        if (success) {
            onSuccess(errCode, request != null ? request : Collections.<String, String>emptyMap(),
                    response != null ? response : new JSONObject());
        } else {
            onFail(errCode, request, response);
        }
    }

    public void onSuccess(int errCode, Map<String, String> request, JSONObject response) {
    }

    public void onFail(int errCode, Map<String, String> request, JSONObject response) {
    }
}
