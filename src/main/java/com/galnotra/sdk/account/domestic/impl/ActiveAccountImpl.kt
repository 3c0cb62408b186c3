package com.galnotra.sdk.account.domestic.impl

import com.galnotra.sdk.account.interfaces.account.IActiveAccount

/**
 * Re-activation of an account in its cancellation period (see AccountHelper.activeAccount*).
 */
class ActiveAccountImpl : IActiveAccount
