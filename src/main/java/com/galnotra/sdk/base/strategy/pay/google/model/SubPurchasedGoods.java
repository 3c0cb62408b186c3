package com.galnotra.sdk.base.strategy.pay.google.model;

/**
 * A bought subscription.
 */
public class SubPurchasedGoods extends Goods {
}
