/*
 * A mutable record of one order that the pay flow fills through setters as it moves from product
 * query to purchase to server confirmation. Product id, type, state, quantity and price are
 * inherited from Goods. The three-argument constructor sets the product identity up front, while
 * the no-argument one leaves every field to the setters. The subscription goods list is stored as
 * an ArrayList copy, so the field has a serializable concrete type and later changes to the
 * caller's list don't reach it.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One Google Play order through its whole life: the product and its store data, the Lilith order
 * id and status from the SDK server, and the Play purchase data (token, signed JSON, signature).
 * Holds no ProductDetails, so it stays Serializable (the SKU query hands a list of them on).
 */
public class GoogleOrder extends Goods {
    private int productTypeValue;
    private String googleOrderId;
    /**
     * Never null. It starts as "" and the setter turns null into "", so callers can test isEmpty
     * without a null check.
     */
    private String lilithOrderId = "";
    /**
     * Stays -1 until setLilithOrderStatus is called, which keeps it apart from status 0.
     */
    private int lilithOrderStatus = -1;
    private String openId;
    private boolean offerPersonalized;
    private String ext;
    private String notifyArea;
    private String accountId;
    private String packageName;
    private String purchaseToken;
    private String signData;
    private String sign;
    private long purchaseTime;
    private DisposableGoods disposableGoods;
    private SubPurchasedGoods subPurchaseGoods;
    /**
     * Declared as ArrayList rather than List, so the field's own type is serializable along with
     * the order.
     */
    private ArrayList<SubscriptionGoods> subscriptionGoods;

    public GoogleOrder() {
    }

    /**
     * The numeric type value is stored as given and is not derived from productType, so the caller
     * must keep the two consistent.
     */
    public GoogleOrder(String productId, String productType, int productTypeValue) {
        setProductId(productId);
        setProductType(productType);
        this.productTypeValue = productTypeValue;
    }

    public int getProductTypeValue() {
        return productTypeValue;
    }

    public void setProductTypeValue(int productTypeValue) {
        this.productTypeValue = productTypeValue;
    }

    public String getGoogleOrderId() {
        return googleOrderId;
    }

    public void setGoogleOrderId(String googleOrderId) {
        this.googleOrderId = googleOrderId;
    }

    public String getLilithOrderId() {
        return lilithOrderId;
    }

    public void setLilithOrderId(String lilithOrderId) {
        // Maps null to "" to keep the non-null rule of the field.
        this.lilithOrderId = lilithOrderId == null ? "" : lilithOrderId;
    }

    public int getLilithOrderStatus() {
        return lilithOrderStatus;
    }

    public void setLilithOrderStatus(int lilithOrderStatus) {
        this.lilithOrderStatus = lilithOrderStatus;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isOfferPersonalized() {
        return offerPersonalized;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getNotifyArea() {
        return notifyArea;
    }

    public void setNotifyArea(String notifyArea) {
        this.notifyArea = notifyArea;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public DisposableGoods getDisposableGoods() {
        return disposableGoods;
    }

    public void setDisposableGoods(DisposableGoods disposableGoods) {
        this.disposableGoods = disposableGoods;
    }

    public SubPurchasedGoods getSubPurchaseGoods() {
        return subPurchaseGoods;
    }

    public void setSubPurchaseGoods(SubPurchasedGoods subPurchaseGoods) {
        this.subPurchaseGoods = subPurchaseGoods;
    }

    /**
     * The copy is shallow: the list is new, but its SubscriptionGoods elements are shared with the
     * caller. Null stays null.
     */
    public void setSubscriptionGoods(List<SubscriptionGoods> subscriptionGoods) {
        this.subscriptionGoods = subscriptionGoods == null ? null : new ArrayList<>(subscriptionGoods);
    }

    @Override
    public String toString() {
        // Prints only identity and status fields. Token, signData and sign are left out, so
        // logging an order does not write purchase data.
        return "GoogleOrder{productId='" + getProductId() + "', productType='" + getProductType() + "', lilithOrderId='"
                + lilithOrderId + "', lilithOrderStatus=" + lilithOrderStatus + ", googleOrderId='" + googleOrderId
                + "', state=" + getState() + "}";
    }
}
