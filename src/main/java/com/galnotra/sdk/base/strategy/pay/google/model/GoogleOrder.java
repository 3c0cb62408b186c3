package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One Google Play order through its whole life: the product and its store data, the Lilith order
 * id and status from the SDK server, and the Play purchase data (token, signed JSON, signature).
 * Holds no ProductDetails, so it stays Serializable (the SKU query hands a list of them to the game).
 */
public class GoogleOrder implements Serializable {
    private String productId;
    private String productType;
    private int productTypeValue;
    private String googleOrderId;
    private String lilithOrderId = "";
    private int lilithOrderStatus = -1;
    private String openId;
    private boolean offerPersonalized;
    private String ext;
    private String notifyArea;
    private String title;
    private String name;
    private String description;
    private String accountId;
    private String packageName;
    private int state;
    private String purchaseToken;
    private String signData;
    private String sign;
    private long purchaseTime;
    private DisposableGoods disposableGoods;
    private SubPurchasedGoods subPurchaseGoods;
    private ArrayList<SubscriptionGoods> subscriptionGoods;

    public GoogleOrder() {
    }

    public GoogleOrder(String productId, String productType, int productTypeValue) {
        this.productId = productId;
        this.productType = productType;
        this.productTypeValue = productTypeValue;
    }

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

    public void setOfferPersonalized(boolean offerPersonalized) {
        this.offerPersonalized = offerPersonalized;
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

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    public long getPurchaseTime() {
        return purchaseTime;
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

    public List<SubscriptionGoods> getSubscriptionGoods() {
        return subscriptionGoods;
    }

    public void setSubscriptionGoods(List<SubscriptionGoods> subscriptionGoods) {
        this.subscriptionGoods = subscriptionGoods == null ? null : new ArrayList<>(subscriptionGoods);
    }

    @Override
    public String toString() {
        return "GoogleOrder{productId='" + productId + "', productType='" + productType + "', lilithOrderId='"
                + lilithOrderId + "', lilithOrderStatus=" + lilithOrderStatus + ", googleOrderId='" + googleOrderId
                + "', state=" + state + "}";
    }
}
