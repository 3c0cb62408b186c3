/*
 * Runs one background reporting pass per login. restart cancels any pass still running, snapshots
 * the current user's credentials, starts the recovery of unfinished Google Play purchases, and
 * launches a coroutine. That coroutine queries the server's orders, reports each one as revenue
 * and commits those it reported. A failed pass is retried a fixed number of times, with a pause
 * between tries.
 */
package com.galnotra.sdk.report.purchase

import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager
import com.galnotra.sdk.common.util.LLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reports the purchases the order-callback service holds for the logged-in user as revenue
 * events, then commits them so none is reported twice. Restarted after every login success.
 */
object PurchaseReportManager {
    private const val TAG = "PurchaseReportManager"
    private const val MAX_TRIES = 3
    private const val RETRY_DELAY_MS = 5_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @JvmStatic
    @Synchronized
    fun restart() {
        // The old pass is cancelled even when no user is logged in, and in that case nothing new
        // is started.
        job?.cancel()
        job = null
        val user = UserManager.getInstance().currentUser ?: return
        // A login is also when purchases paid but never delivered are looked for.
        runCatching { GooglePayManager.getInstance().resumeUnfinished() }
            .onFailure { LLog.re(TAG, "unfinished purchase query not started: $it") }
        val authUser = PurchaseReportApi.AuthUser(
            appId = SDKConfig.getConfigParams().appId ?: "",
            appUid = user.appUid.toString(),
            appToken = user.appToken ?: ""
        )
        job = scope.launch {
            // Only a RuntimeException leads to another try; a pass that completes, even with no
            // orders, ends the loop at once.
            for (attempt in 1..MAX_TRIES) {
                try {
                    reportOrders(authUser)
                    return@launch
                } catch (e: RuntimeException) {
                    LLog.re(TAG, "purchase report failed (attempt $attempt): ${e.message}")
                    if (attempt < MAX_TRIES) delay(RETRY_DELAY_MS)
                }
            }
        }
    }

    private suspend fun reportOrders(user: PurchaseReportApi.AuthUser) {
        val orders = PurchaseReportApi.queryOrders(user)
        if (orders.isEmpty()) return
        // Only orders whose revenue report returns true are committed. For example, if two of
        // three are reported, the log shows "2/3" and only those two ids are committed, so the
        // third can come back in a later pass.
        val reported = orders.filter { order ->
            LilithSDK.getInstance().reportWithRevenue(
                "Purchase", order.orderId, order.currency, order.amount,
                arrayOf(order.amount.toString(), order.orderId, order.eventTime.toString())
            )
        }.map { it.orderId }
        LLog.d(TAG, "reported ${reported.size}/${orders.size} server orders")
        if (reported.isNotEmpty()) {
            PurchaseReportApi.commitOrders(reported, user)
        }
    }
}
