package com.galnotra.sdk.common.util

import android.os.Looper
import com.galnotra.sdk.base.manager.ThreadManager

/**
 * Runs the block now when called on the main thread, else posts it to the main looper.
 */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        ThreadManager.getUIHandler().post(block)
    }
}
