package com.galnotra.sdk.account.interfaces.account

/**
 * Re-activation of an account in its cancellation period.
 */
interface IActiveAccount
