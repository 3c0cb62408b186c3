package com.galnotra.sdk.base.strategy.pay.google.model;

/**
 * One pricing phase of a subscription offer. The billing item name is the ISO 8601 period
 * (e.g. "P1M").
 */
public class SubscriptionCombineItem extends PricedGoods {
    private int billingCycleCount;
    private String billingItemName;
    private int recurrenceMode;

    public void setBillingCycleCount(int billingCycleCount) {
        this.billingCycleCount = billingCycleCount;
    }

    public void setBillingItemName(String billingItemName) {
        this.billingItemName = billingItemName;
    }

    public void setRecurrenceMode(int recurrenceMode) {
        this.recurrenceMode = recurrenceMode;
    }
}
