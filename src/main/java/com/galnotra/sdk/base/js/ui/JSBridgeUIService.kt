package com.galnotra.sdk.base.js.ui

import android.app.Activity

/** Native UI that pages reach through the JS bridge. */
interface JSBridgeUIService {
    fun showToast(activity: Activity, str: String)

    fun showAlert(activity: Activity, str: String)
}
