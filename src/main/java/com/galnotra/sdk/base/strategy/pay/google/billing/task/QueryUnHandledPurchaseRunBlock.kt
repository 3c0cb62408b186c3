package com.galnotra.sdk.base.strategy.pay.google.billing.task

import kotlinx.coroutines.CoroutineScope

/**
 * The body of QueryUnHandledPurchaseTask: queries unfinished in-app purchases, then subscriptions,
 * and tells the task's listener once.
 */
fun queryUnHandledPurchaseRunBlock(task: QueryUnHandledPurchaseTask): suspend CoroutineScope.() -> Unit = {
    val inApp = task.queryInappUnfinishedPurchase()
    val subs = task.querySubUnfinishedPurchase()
    task.notifyObserver(inApp, subs)
}
