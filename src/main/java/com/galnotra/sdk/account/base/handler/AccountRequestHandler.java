/*
 * Lets many callers share one handler. Each request is tagged with a fresh id in its Bundle, and
 * the caller's listener is kept under that id until onReceive gets the matching answer.
 */
package com.galnotra.sdk.account.base.handler;

import android.os.Bundle;

import com.galnotra.sdk.base.handler.BaseProtoHandler;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends the account protocols that answer one caller (codes, account checks, passwords,
 * cancellation, account info, scan confirm) and hands each result back to its caller.
 */
public class AccountRequestHandler extends BaseProtoHandler {

    private static final String KEY_REQUEST_ID = "account_request_id";

    public interface ResultListener {
        void onResult(boolean success, int errCode, JSONObject data);
    }

    private final Map<Long, ResultListener> pending = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    public void send(int protocol, Map<String, String> params, ResultListener listener) {
        // Ids come from an atomic counter starting at 1, so concurrent sends do not share an id.
        long id = nextId.incrementAndGet();
        Bundle extra = new Bundle();
        extra.putLong(KEY_REQUEST_ID, id);
        // A null listener still sends the request; its answer is then dropped in onReceive.
        if (listener != null) {
            pending.put(id, listener);
        }
        sendHttpsRequest(protocol, params, extra);
    }

    @Override
    protected void onReceive(int protocol, Map<String, String> requestAttrs, Bundle bundleAttrs, boolean bSuccess,
                             int errCode, JSONObject bodyObj) {
        if (bundleAttrs == null) {
            return;
        }
        // remove makes each listener run at most once. An answer whose id has no listener is
        // ignored, and so is one whose Bundle lacks the id, since that reads as 0, which send
        // never issues.
        ResultListener listener = pending.remove(bundleAttrs.getLong(KEY_REQUEST_ID));
        if (listener != null) {
            listener.onResult(bSuccess, errCode, bodyObj);
        }
    }
}
