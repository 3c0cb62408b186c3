package com.galnotra.sdk.account.base.observer;

import com.galnotra.sdk.base.handler.BaseProtoHandler;

/**
 * Internal observer of bind results (protocol 2).
 */
public abstract class BindObserver extends ResultObserver {

    protected BindObserver() {
        super(BaseProtoHandler.PROTO_BIND);
    }
}
