/*
 * Sends each order's purchase token to the billing client, one call per order: acknowledgePurchase
 * for subscription orders and consumeAsync for every other product type. Every outcome goes to
 * ConsumeCallback, and the callback fires once per order. The client is injected through
 * setBillingClient after construction. Without a client, each order gets a DEVELOPER_ERROR result
 * that the task builds itself instead of a billing call. Billing results come back through the
 * library's listeners, so they may arrive in any order and after run has returned.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing.task;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.List;

/**
 * Finishes confirmed purchases with Play: consumes "inapp" orders (so they can be bought again)
 * and acknowledges "subs" orders. Each order's result goes to the callback. Run it through
 * BillingManager.startServiceConnection, which hands in the live client.
 */
public class ConsumePurchaseTask extends BaseTask {
    private static final String TAG = "ConsumePurchaseTask";

    public interface ConsumeCallback {
        void onConsumeFinish(GoogleOrder order, BillingResult result);
    }

    private final List<GoogleOrder> mOrders;
    private final ConsumeCallback mCallback;

    /**
     * Both base fields start null. The client arrives later through setBillingClient, and the base
     * listener is left unset because results go only to mCallback. mOrders must not be null,
     * because run iterates it directly.
     */
    public ConsumePurchaseTask(List<GoogleOrder> orders, ConsumeCallback callback) {
        super(null, null);
        this.mOrders = orders;
        this.mCallback = callback;
    }

    @Override
    public void run() {
        for (final GoogleOrder order : mOrders) {
            String token = order.getPurchaseToken();
            // A missing client or a null or empty token fails only that order. The loop then
            // continues, so the remaining orders are still processed and each one still gets its
            // callback.
            if (mBillingClient == null || token == null || token.isEmpty()) {
                mCallback.onConsumeFinish(order, BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                        .setDebugMessage("no billing client or purchase token").build());
                continue;
            }
            LLog.d(TAG, "finish purchase " + order.getProductId() + " type " + order.getProductType());
            // Only an exact "subs" type is acknowledged. Any other type, including null, takes the
            // consume path.
            if (BillingClient.ProductType.SUBS.equals(order.getProductType())) {
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                        result -> mCallback.onConsumeFinish(order, result));
            } else {
                mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                        (result, purchaseToken) -> mCallback.onConsumeFinish(order, result));
            }
        }
    }
}
