/*
 * Serializable bean that GoogleOrder and the goods classes extend. It holds product identity,
 * store texts and purchase bookkeeping, and has no logic beyond plain getters and setters.
 * Subclasses inherit Serializable and add their own fields.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;

/**
 * What orders and goods share: the product, its store texts, and the purchase state, quantity
 * and the price the server confirmed (micros).
 */
public class Goods implements Serializable {
    private String productId;
    private String productType;
    private String title;
    private String name;
    private String description;
    /**
     * Stays 0 until setState is called.
     */
    private int state;
    /**
     * Defaults to 1, so an item that never has its quantity set counts as a single unit.
     */
    private int quantity = 1;
    /**
     * A long, so micro amounts beyond int range fit. It reads 0 until it is set.
     */
    private long price;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }
}
