package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;

/**
 * A bought subscription: quantity, state, texts and the price the server confirmed (micros).
 */
public class SubPurchasedGoods implements Serializable {
    private String productId;
    private int quantity = 1;
    private int state;
    private String title;
    private String name;
    private String description;
    private long price;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }
}
