package com.galnotra.sdk.base.strategy.pay.google.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;

import java.util.List;

/**
 * Events of the Google pay flow: product queries, purchase results and the unfinished-purchase
 * query. Failures carry no "from", so each flow passes its own listener.
 */
public interface BaseBillingUpdateListener {

    void onQueryProductDetailFailure(int code, String msg);

    void onPurchaseQueryProductDetailSuccess(GoogleOrder order, List<ProductDetails> productDetails);

    void onQueryProductsDetailSuccess(int from, List<GoogleOrder> orders, List<ProductDetails> productDetails);

    void onQueryAgainProductSuccess(String skuType, List<GoogleOrder> orders, List<Purchase> purchases);

    void onQueryPurchaseFinish(int errCode, List<Purchase> inAppPurchases, List<Purchase> subPurchases);

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, GoogleOrder order);

    void onPurchasesCancel(List<Purchase> purchases);

    void onPurchasesFailure(BillingResult billingResult, List<Purchase> purchases, GoogleOrder order);
}
