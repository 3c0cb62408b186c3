/*
 * Singleton receiver that registers itself on the SDK's required action and forwards broadcasts by
 * their int "type" extra. Type 5 becomes a CMD_PAY_FINISH notification, and type 37 passes its
 * count to each VIP red-point callback.
 */
package com.galnotra.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.vip.LilithVip
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.PayType

/**
 * Turns the SDK's in-app broadcasts into observer calls: type 5 (pay result) into
 * SDKObserver.onPayFinish, type 37 (VIP red point) into the VipRedPointCallbacks.
 */
internal object SDKBroadcastReceiver : BroadcastReceiver() {

    private var registeredOn: Context? = null

    /** Registers once per application context. */
    @Synchronized
    fun register(context: Context) {
        // Uses the application context when there is one, so calls from different activities share
        // one registration.
        val app = context.applicationContext ?: context
        if (registeredOn === app) {
            return
        }
        registeredOn = app
        val filter = IntentFilter(Constants.BroadcastConstants.getRequiredAction(context))
        // From API 33 it is registered as not exported, so only the app's own broadcasts arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(this, filter)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing type reads as -1 and a null intent gives null; neither matches a branch, so
        // the broadcast is ignored.
        when (intent?.getIntExtra("type", -1)) {
            5 -> Observables.getPublic().notifyCmd(
                SDKObserver.CMD_PAY_FINISH,
                intent.getBooleanExtra("success", false),
                intent.getIntExtra("", 0),
                intent.getIntExtra("price", 0),
                intent.getStringExtra("item_id"),
                intent.getSerializableExtra("pay_type") as? PayType
            )
            37 -> {
                val count = intent.getIntExtra("count", 0)
                LilithVip.vipRedPointCallbacks.forEach { it.onRedPoint(count) }
            }
        }
    }
}
