/*
 * Narrows the internal observer stream to the results of one protocol, fixed at construction, and
 * hands each one to onSuccess or onFail. Subclasses override these two callbacks, which do nothing
 * by default.
 */
package com.galnotra.sdk.account.base.observer;

import com.galnotra.sdk.base.observer.BaseObserver;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Internal observer of one protocol's results. Arguments of the cmd: success, errCode, request
 * map, response data.
 */
public abstract class ResultObserver extends BaseObserver {

    private final int protocol;

    protected ResultObserver(int protocol) {
        this.protocol = protocol;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onUpdate(int cmd, Object... args) {
        // Other commands, and updates with fewer than four arguments, are ignored without a
        // callback.
        if (cmd != protocol || args == null || args.length < 4) {
            return;
        }
        boolean success = (Boolean) args[0];
        int errCode = (Integer) args[1];
        Map<String, String> request = (Map<String, String>) args[2];
        JSONObject data = (JSONObject) args[3];
        if (success) {
            onSuccess(errCode, request != null ? request : Collections.<String, String>emptyMap(),
                    data != null ? data : new JSONObject());
        } else {
            // Only the success path replaces a null request with an empty map and null data with
            // an empty JSONObject, so onFail can receive nulls.
            onFail(errCode, request, data);
        }
    }

    public void onSuccess(int errCode, Map<String, String> request, JSONObject data) {
    }

    public void onFail(int errCode, Map<String, String> request, JSONObject data) {
    }
}
