// Stand-in for Google Play Billing Library (com.android.billingclient:billing 6.x), not served on Maven Central.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
