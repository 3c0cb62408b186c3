package com.galnotra.sdk.base.strategy.pay.google.model;

/**
 * A one-time (consumable) product: its store price and, once bought, quantity, state and the
 * price the server confirmed.
 */
public class DisposableGoods extends PricedGoods {
    private int typeValue = 1;

    public void setTypeValue(int typeValue) {
        this.typeValue = typeValue;
    }
}
