package com.galnotra.sdk.base.strategy.pay.google.billing.task;

import com.android.billingclient.api.BillingClient;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;

/**
 * A billing job run on the short-task executor once the client is connected. BillingManager hands
 * the live client in through setBillingClient before running it.
 */
public abstract class BaseTask implements Runnable {

    protected BillingClient mBillingClient;

    protected BaseBillingUpdateListener mListener;

    public BaseTask(BillingClient billingClient, BaseBillingUpdateListener listener) {
        this.mBillingClient = billingClient;
        this.mListener = listener;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.mBillingClient = billingClient;
    }

    public BaseBillingUpdateListener getListener() {
        return mListener;
    }

    public void setListener(BaseBillingUpdateListener listener) {
        this.mListener = listener;
    }

    public boolean areSubscriptionsSupported() {
        return mBillingClient != null && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
