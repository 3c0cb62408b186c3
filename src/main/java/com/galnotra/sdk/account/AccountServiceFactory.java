/*
 * Returns the AccountService registered with ServiceManager. Only when none is registered does it
 * build one shared AccountServiceImpl under the class lock. The registry is asked on every call,
 * so a later registration takes over.
 */
package com.galnotra.sdk.account;

import com.galnotra.sdk.base.spi.ServiceManager;

/**
 * The account service of the build.
 */
public final class AccountServiceFactory {

    private static volatile AccountService fallback;

    private AccountServiceFactory() {
    }

    public static AccountService getInstance() {
        AccountService service = ServiceManager.getInstance().get(AccountService.class);
        if (service != null) {
            return service;
        }
        synchronized (AccountServiceFactory.class) {
            if (fallback == null) {
                fallback = new AccountServiceImpl();
            }
            return fallback;
        }
    }
}
