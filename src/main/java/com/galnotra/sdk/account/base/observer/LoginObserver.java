package com.galnotra.sdk.account.base.observer;

import com.galnotra.sdk.base.handler.BaseProtoHandler;

/**
 * Internal observer of login results (protocol 1).
 */
public abstract class LoginObserver extends ResultObserver {

    protected LoginObserver() {
        super(BaseProtoHandler.PROTO_LOGIN);
    }
}
