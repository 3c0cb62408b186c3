package com.galnotra.sdk.base.strategy.douyin

/**
 * The result of a DouYin init, login or pay call.
 */
interface DouYinResultCallback {
    fun onResult(code: Int, msg: String?)
}
