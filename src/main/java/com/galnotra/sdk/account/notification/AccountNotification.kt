package com.galnotra.sdk.account.notification

import com.galnotra.sdk.SDKObserver
import com.galnotra.sdk.base.observer.Observables

/**
 * Account events for the game's public observers.
 */
object AccountNotification {

    @JvmStatic
    fun notifyAppTokenInvalid() {
        Observables.getPublic().notifyCmd(SDKObserver.CMD_APP_TOKEN_INVALID)
    }
}
