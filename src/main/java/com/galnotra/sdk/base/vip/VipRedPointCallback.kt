package com.galnotra.sdk.base.vip

/**
 * Receives the number of unclaimed VIP gift bags after each red-point check (broadcast type 37),
 * on the main thread.
 */
interface VipRedPointCallback {
    fun onRedPoint(count: Int)
}
