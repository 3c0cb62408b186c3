/*
 * Queries Google Play for the details of the products keyed in an order map and reports them
 * through the listener callback chosen by the origin code. run builds one product entry per map
 * key, using that order's product type, and issues an asynchronous query. The response matches
 * each returned detail back to its order through GooglePayUtils.updateGoogleDetailList, which
 * fills a result list. A billing-unavailable or disconnected response resubmits this same task to
 * the short-task executor, at most maxTries times over the task's life, before reporting failure.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;
import com.galnotra.sdk.base.strategy.pay.google.billing.BillingManager;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuerySkuDetailTask extends BaseTask {

    public static final String TAG = "QuerySkuDetailTask";

    private String mSkuType;

    private int mFrom;

    /**
     * Keys are product ids, used both to build the query and to match returned details back to
     * orders.
     */
    private Map<String, GoogleOrder> mSkuItemMap;

    private List<Purchase> mPurchasesList;

    /**
     * tries counts resubmissions and is never reset, so with maxTries at 1 a task retries at most
     * once in total.
     */
    private int maxTries = 1;
    private int tries;

    public QuerySkuDetailTask(BillingClient billingClient,
                              String skuType,
                              int from,
                              Map<String, GoogleOrder> skuItemMap,
                              List<Purchase> purchasesList,
                              BaseBillingUpdateListener listener) {
        super(billingClient, listener);
        LLog.d(TAG, "init");
        tries = 0;
        this.mSkuType = skuType;
        this.mFrom = from;
        this.mSkuItemMap = skuItemMap;
        this.mPurchasesList = purchasesList;
    }

    @Override
    public void run() {
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // A null or empty map leaves the product list empty.
            if (mSkuItemMap != null && !mSkuItemMap.isEmpty()) {

                Set<Map.Entry<String, GoogleOrder>> orderSet = mSkuItemMap.entrySet();
                for (Map.Entry<String, GoogleOrder> entry : orderSet) {
                    String productId = entry.getKey();
                    GoogleOrder order = entry.getValue();
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(order.getProductType())
                            .build());
                }
            }

            // With no listener the query is skipped, since every outcome is reported only through
            // it.
            if (mListener == null) {
                LLog.re(TAG, "QuerySkuDetailTask mListener is null");
                return;
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // With a null client nothing is queried and the listener is never called.
            if (mBillingClient != null) {
                ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {

                        // Success needs OK and at least one detail. An OK with an empty list falls
                        // to the failure branch, and since its code is neither 12 nor 2, it
                        // reports failure without retrying.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                            LLog.reportTraceLog(TAG, "异步查询商品详情成功 >>> " + productDetailsList);
                            ArrayList<GoogleOrder> googleOrderArrayList = new ArrayList<>();
                            for (ProductDetails productDetails : productDetailsList) {
                                String productId = productDetails.getProductId();
                                String productType = productDetails.getProductType();
                                // Details whose id is missing from the map, or mapped to null, are
                                // logged and left out of the result list, though they stay in
                                // productDetailsList passed to the listener.
                                if (mSkuItemMap != null && mSkuItemMap.containsKey(productId)) {
                                    GoogleOrder order = mSkuItemMap.get(productId);
                                    if (order != null) {
                                        GooglePayUtils.updateGoogleDetailList(mSkuType, mFrom, productId, productType, order, productDetails, googleOrderArrayList);
                                    } else {
                                        LLog.re(TAG, "mSkuItemMap productId(" + productId + ")" + "value is null");
                                    }
                                } else {
                                    LLog.re(TAG, "mSkuItemMap not contains this productId(" + productId + ")" +
                                            "or mSkuItemMap is null = " + (mSkuItemMap == null ? "True" : "False"));
                                }
                            }
                            // For a purchase only the first matched order is reported, or null
                            // when none matched; with two matched details, the second order is
                            // ignored here. Origin codes other than 1, 2 and 3 get no success
                            // callback.
                            if (mFrom == BillingManager.FROM_DO_PAY) {
                                if (!googleOrderArrayList.isEmpty()) {
                                    mListener.onPurchaseQueryProductDetailSuccess(googleOrderArrayList.get(0), productDetailsList);
                                } else {
                                    mListener.onPurchaseQueryProductDetailSuccess(null, productDetailsList);
                                }
                            }
                            if (mFrom == BillingManager.FROM_QUERY_ITEM) {
                                mListener.onQueryProductsDetailSuccess(mFrom, googleOrderArrayList, productDetailsList);
                            }
                            if (mFrom == BillingManager.FROM_AGAIN_ITEM) {
                                mListener.onQueryAgainProductSuccess(mSkuType, googleOrderArrayList, mPurchasesList);
                            }
                        } else {
                            LLog.reportTraceLog(TAG, "异步查询商品详情失败 >>> ErrorCode = " + billingResult.getResponseCode() + "ErrorMsg = " + billingResult.getDebugMessage() + ", Result Size = " + productDetailsList.size());
                            //BILLING_UNAVAILABLE -> 12, SERVICE_DISCONNECTED -> 2：最多重试 maxTries 次
                            if (billingResult.getResponseCode() == 12 || billingResult.getResponseCode() == 2) {
                                // Example: a first response of 2 with tries at 0 resubmits the
                                // task and sets tries to 1, and a second 12 or 2 then reports
                                // failure; the resubmitted run rebuilds the product list from the
                                // map.
                                if (tries < maxTries) {
                                    LLog.d(TAG, "retry");
                                    SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(QuerySkuDetailTask.this);
                                    tries++;
                                } else {
                                    mListener.onQueryProductDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
                                }
                            } else {
                                mListener.onQueryProductDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
                            }
                        }
                    }
                };

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFrom() {
        return mFrom;
    }

    /**
     * The response callback reads mFrom when it fires, so a change here alters which callback a
     * pending response or retry uses.
     */
    public void setFrom(int from) {
        this.mFrom = from;
    }

    @Override
    public BaseBillingUpdateListener getListener() {
        return mListener;
    }

    /**
     * The response callback reads mListener when it fires, so a new listener set before then
     * receives the result.
     */
    @Override
    public void setListener(BaseBillingUpdateListener mListener) {
        this.mListener = mListener;
    }

}
