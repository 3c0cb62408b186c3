package com.galnotra.sdk.account.interfaces.impl

import android.app.Activity
import com.galnotra.sdk.core.async.ResultCallback

/**
 * State shared by the account handlers: the calling activity and the caller's callback.
 */
abstract class BaseAccountImpl<T, E> {
    var activity: Activity? = null
    var callback: ResultCallback<T, E>? = null
}
