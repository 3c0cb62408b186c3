// Stand-in for Google Play Billing Library (com.android.billingclient:billing 6.x), not served on Maven Central. (billing-ktx)
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)
