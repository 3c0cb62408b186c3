package com.galnotra.sdk.base.strategy.pay.google.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;

import java.util.List;

/**
 * Events of the Google pay flow: product queries, purchase results and the unfinished-purchase
 * query. Failures carry no "from", so each flow passes its own listener and overrides the events
 * it waits for; the others are ignored.
 */
public interface BaseBillingUpdateListener {

    default void onQueryProductDetailFailure(int code, String msg) {
    }

    default void onPurchaseQueryProductDetailSuccess(GoogleOrder order, List<ProductDetails> productDetails) {
    }

    default void onQueryProductsDetailSuccess(int from, List<GoogleOrder> orders, List<ProductDetails> productDetails) {
    }

    default void onQueryAgainProductSuccess(String skuType, List<GoogleOrder> orders, List<Purchase> purchases) {
    }

    default void onQueryPurchaseFinish(int errCode, List<Purchase> inAppPurchases, List<Purchase> subPurchases) {
    }

    default void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, GoogleOrder order) {
    }

    default void onPurchasesCancel(List<Purchase> purchases) {
    }

    default void onPurchasesFailure(BillingResult billingResult, List<Purchase> purchases, GoogleOrder order) {
    }
}
