package com.galnotra.sdk.account.interfaces.bean

/**
 * Marker of every parameter object the account API takes.
 */
interface IAccountParams
