package com.galnotra.sdk.account.interfaces.account

/**
 * Result of a re-activation.
 */
class ActiveAccountResult
