package com.galnotra.sdk.compliance.identify.handler;

import android.os.Bundle;

import com.galnotra.sdk.base.handler.BaseProtoHandler;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the anti-addiction heartbeat; the answer goes to the internal observers
 * ({@link com.galnotra.sdk.compliance.identify.observer.HeartBeatObserver}).
 */
public class HeartBeatHandler extends BaseProtoHandler {

    /** @param params app_uid, app_token and lang ("CN" or "VIETNAM") */
    public void sendAbusePreventionHeartBeat(Map<String, String> params) {
        sendHttpsRequest(PROTO_HEART_BEAT, params, null);
    }

    @Override
    protected void onReceive(int protocol, Map<String, String> requestAttrs, Bundle bundleAttrs,
                             boolean bSuccess, int errCode, JSONObject bodyObj) {
        notifyObservers(protocol, bSuccess, errCode, requestAttrs, bodyObj);
    }
}
