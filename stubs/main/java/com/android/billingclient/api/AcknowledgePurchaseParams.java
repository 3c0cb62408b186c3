// Stand-in for Google Play Billing Library (com.android.billingclient:billing 6.x), not served on Maven Central.
package com.android.billingclient.api;

/** The stand-in's acknowledge answers without reading the token, so none is kept. */
public final class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
