// Stand-in for Google Play Billing Library (com.android.billingclient:billing 6.x), not served on Maven Central. (billing-ktx)
package com.android.billingclient.api

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    suspendCancellableCoroutine { cont ->
        queryPurchasesAsync(params) { billingResult, purchases ->
            if (cont.isActive) cont.resume(PurchasesResult(billingResult, purchases))
        }
    }
