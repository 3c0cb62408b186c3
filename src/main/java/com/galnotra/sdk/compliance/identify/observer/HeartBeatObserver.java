package com.galnotra.sdk.compliance.identify.observer;

import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.observer.BaseObserver;

import org.json.JSONObject;

import java.util.Map;

/**
 * Receives heartbeat answers from the internal observables. On success the response is the
 * non-null data object of the answer.
 */
public abstract class HeartBeatObserver extends BaseObserver {

    @Override
    @SuppressWarnings("unchecked")
    protected void onUpdate(int cmd, Object... args) {
        if (cmd != BaseProtoHandler.PROTO_HEART_BEAT || args == null || args.length < 4) {
            return;
        }
        onRequestCallback((Boolean) args[0], (Integer) args[1], (Map<String, String>) args[2],
                (JSONObject) args[3]);
    }

    protected abstract void onRequestCallback(boolean bSuccess, int errCode, Map<String, String> requestAttr,
                                              JSONObject response);
}
