/*
 * Gson fills these fields from the JSON keys named in SerializedName, and the class exposes only
 * getters. Each order in the list carries its store and confirm status separately, together with
 * the confirmed price in micros.
 */
package com.galnotra.sdk.base.strategy.pay.google.vo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "orders" answer of the pay server's confirm (328) and report (327) requests. A status of 0
 * means success.
 */
public class PurchaseVo {
    @SerializedName("orders")
    private List<PurchaseOrder> orders;

    public List<PurchaseOrder> getOrders() {
        return orders;
    }

    public static class PurchaseOrder {
        @SerializedName("order_id")
        private String orderId;
        @SerializedName("product_id")
        private String productId;
        @SerializedName("product_type")
        private String productType;
        /**
         * PurchaseOrder has an implicit no-argument constructor, so Gson keeps this initializer
         * when the key is absent. A missing status therefore reads -1, not 0, which would mean
         * success.
         */
        @SerializedName("store_status")
        private int storeStatus = -1;
        @SerializedName("confirm_status")
        private int confirmStatus = -1;
        /**
         * Reads 0 when the key is absent. It is a long so that large micro amounts fit.
         */
        @SerializedName("micro_price")
        private long microPrice;

        public String getOrderId() {
            return orderId;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        public int getStoreStatus() {
            return storeStatus;
        }

        public int getConfirmStatus() {
            return confirmStatus;
        }

        public long getMicroPrice() {
            return microPrice;
        }
    }
}
