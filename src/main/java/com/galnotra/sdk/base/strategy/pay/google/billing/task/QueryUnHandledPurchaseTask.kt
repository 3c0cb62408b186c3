/*
 * Asks Google Play Billing for in-app and subscription purchases that are PURCHASED but not
 * acknowledged, and reports them to the listener with one combined error code. run starts a
 * GlobalScope coroutine that executes queryUnHandledPurchaseRunBlock with this task. Each query
 * method returns its own list and saves its billing response code in a field. notifyObserver reads
 * both fields, so it must run after both queries.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing.task

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.QueryPurchasesParams
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils
import com.galnotra.sdk.common.util.LLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class QueryUnHandledPurchaseTask(mBillingClient: BillingClient?, mListener: BaseBillingUpdateListener?) :
    BaseTask(mBillingClient, mListener) {
    private val _TAG = "QueryUnHandledPurchase"

    /**
     * These start at 0, which equals BillingResponseCode.OK. A query that returns early, such as
     * with a null client, leaves its code at 0, and notifyObserver counts that as success.
     */
    private var inAppQueryErrCode = 0
    private var inSubQueryErrCode = 0

    override fun run() {
        try {
            GlobalScope.launch {
                // coroutineScope keeps the launched coroutine alive until every child started by
                // the block has finished.
                coroutineScope(block = queryUnHandledPurchaseRunBlock(this@QueryUnHandledPurchaseTask))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    //查询InApp 未处理的订单
    suspend fun queryInappUnfinishedPurchase(): List<Purchase> {
        LLog.d(_TAG, "queryAllUnFinishedPurchases 开始查找Inapp掉单商品>>> ")
        val unFinishedPurchases: MutableList<Purchase> = ArrayList()
        val inAppParams =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()

        // With no client, the method returns an empty list and inAppQueryErrCode keeps its
        // previous value.
        if (mBillingClient == null) {
            return unFinishedPurchases
        }

        var result: PurchasesResult
        try {
            // The billing-ktx suspend extension suspends until Play answers. If it throws, the
            // method returns an empty list and the code is unchanged.
            result = mBillingClient!!.queryPurchasesAsync(inAppParams)
        } catch (e: Exception) {
            e.printStackTrace()
            return unFinishedPurchases
        }

        try {
            val billingResult = result.billingResult
            val purchasesList = result.purchasesList

            // The code is saved before it is checked, so a failure code such as
            // SERVICE_UNAVAILABLE reaches notifyObserver.
            inAppQueryErrCode = billingResult.responseCode

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                LLog.d(_TAG, "query inapp unhandled success, ${purchasesList}")

                if (GooglePayUtils.isPurchaseNotEmpty(purchasesList)) {
                    for (purchase in purchasesList) {
                        // Every returned in-app purchase is trace-logged, including ones the
                        // filter below skips.
                        LLog.reportTraceLog(_TAG, "UnFinishPurchase Inapp Get Success >>> $purchase")
                        // Pending purchases and purchases already acknowledged are left out.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged)
                            unFinishedPurchases.add(purchase)
                    }
                }

            } else {
                LLog.reportTraceLog(
                    _TAG,
                    "QueryAllUnFinishedPurchases Inapp Failed >> ${billingResult.responseCode}, msg = ${billingResult.debugMessage}"
                )
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }
        return unFinishedPurchases
    }


    //查询 SubScription 未处理的订单
    suspend fun querySubUnfinishedPurchase(): List<Purchase> {
        LLog.d(_TAG, "queryAllUnFinishedPurchases 开始查找订阅掉单商品>>> ")
        val unFinishedPurchases: MutableList<Purchase> = ArrayList()
        //判断设备是否支持订阅方式
        if (!areSubscriptionsSupported()) {
            LLog.w(_TAG, "not support sub")
            return unFinishedPurchases
        }

        //订阅
        val subParams =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        var result: PurchasesResult
        try {
            // A null client throws here. The catch turns that into an empty list.
            result = mBillingClient!!.queryPurchasesAsync(subParams)
        } catch (e: Exception) {
            e.printStackTrace()
            return unFinishedPurchases
        }
        try {
            val billingResult = result.billingResult
            val purchasesList = result.purchasesList

            inSubQueryErrCode = billingResult.responseCode

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                LLog.d(_TAG, "query sub unhandled success, ${purchasesList}")
                if (GooglePayUtils.isPurchaseNotEmpty(purchasesList)) {
                    for (purchase in purchasesList) {
                        if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            // Unlike the in-app loop, only the kept subscription purchases are
                            // trace-logged.
                            LLog.reportTraceLog(
                                _TAG,
                                "UnFinishPurchase Sub Get Success >>> $purchase"
                            )
                            unFinishedPurchases.add(purchase)
                        }
                    }
                }

            } else {
                LLog.reportTraceLog(
                    _TAG,
                    "QueryAllUnFinishedPurchases Sub Failed >> ${billingResult.responseCode}, msg = ${billingResult.debugMessage}"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return unFinishedPurchases
        }
        return unFinishedPurchases
    }

    fun notifyObserver(inAppPurchases: List<Purchase>, subPurchasesList: List<Purchase>) {
        LLog.d(_TAG, "notifyObserver: inAppQueryErrCode = $inAppQueryErrCode, inSubQueryErrCode = $inSubQueryErrCode")
        //notify
        if (mListener != null) {
            //inApp、sub 任意一个查询成功(为0)即返回0，否则返回inApp的错误码
            val errCode = when {
                // Success of either query wins. In-app 3 and subs 0 gives 0, in-app 3 and subs 6
                // gives 3, and in-app 0 gives 0 whatever subs reports.
                inAppQueryErrCode == 0 ->   inAppQueryErrCode
                inSubQueryErrCode == 0 ->   inSubQueryErrCode
                else -> inAppQueryErrCode
            }
            // Both lists are passed even when one query failed, in which case that list is empty.
            mListener.onQueryPurchaseFinish(errCode, inAppPurchases,subPurchasesList)
        }
    }

}
