/*
 * Passes only successful identification answers on to onSuccess, reading the arguments as success
 * flag, error code and request map.
 */
package com.galnotra.sdk.compliance.identify.observer;

import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.observer.BaseObserver;

import java.util.Map;

/**
 * Told when a real-name identification succeeds.
 */
public abstract class IdentifyObserver extends BaseObserver {

    @Override
    @SuppressWarnings("unchecked")
    protected void onUpdate(int cmd, Object... args) {
        // Other commands, fewer than three arguments or a flag that is not exactly true are
        // dropped without a call.
        if (cmd != BaseProtoHandler.PROTO_IDENTIFY || args == null || args.length < 3
                || !Boolean.TRUE.equals(args[0])) {
            return;
        }
        onSuccess(cmd, (Integer) args[1], (Map<String, String>) args[2]);
    }

    protected abstract void onSuccess(int cmd, int errCode, Map<String, String> request);
}
