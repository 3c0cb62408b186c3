/*
 * Wraps a single Google Play Billing client, held in a static field and so shared by every
 * instance, to query products, launch purchases and collect unfinished purchases. Query requests
 * are BaseTask objects sent through executeServiceRequest. When the client is ready it runs them
 * on the SDK's short-task executor. Otherwise it connects first and hands the client to the task
 * only after setup returns OK. startPayBill stores the caller's listener and, just before
 * launching, the order in a static field. The library later calls onPurchasesUpdated on this
 * object, which routes the result to that listener together with the stored order.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.google.billing.task.BaseTask;
import com.galnotra.sdk.base.strategy.pay.google.billing.task.QuerySkuDetailTask;
import com.galnotra.sdk.base.strategy.pay.google.billing.task.QueryUnHandledPurchaseTask;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Origin codes read by QuerySkuDetailTask to pick its success callback: 1 for a purchase, 2
     * for a product query, 3 for a re-query that also carries existing purchases.
     */
    public static final int FROM_DO_PAY = 1;

    public static final int FROM_QUERY_ITEM = 2;

    public static final int FROM_AGAIN_ITEM = 3;

    /**
     * Static, so one connection is shared by all managers, and destroy on any instance clears it
     * for the rest.
     */
    private static BillingClient mBillingClient;

    private final Context context;

    /**
     * Replaced by each startPayBill call and read by onPurchasesUpdated, so only the latest paying
     * caller hears purchase results.
     */
    private BaseBillingUpdateListener billingUpdatesListener;

    /**
     * Order of the most recent launched purchase, handed back with a successful update; static, so
     * it is shared across instances and overwritten by each launch.
     */
    private static GoogleOrder globalTempPurchasedOrder;

    public BillingManager(Context context) {
        this.context = context;
    }


    /**
     * Builds the client once, with pending purchases enabled and this object as purchase listener;
     * later calls do nothing until destroy nulls the field.
     */
    public void initBillingClient() {
        if (mBillingClient == null){
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        }
    }


    /**
     * Connects asynchronously. On OK the task gets the built client and runs on the short-task
     * executor. Otherwise the listener is told through onQueryProductDetailFailure with the
     * response code and an empty message, and the task is dropped.
     */
    public void startServiceConnection(final BaseTask task, final BaseBillingUpdateListener listener) {
        initBillingClient();
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LLog.d(TAG, "Google Play Connect Success" + "!!!");
                    if (task != null) {
                        // Needed because the task may have been constructed while mBillingClient
                        // was still null.
                        task.setBillingClient(mBillingClient);
                        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(task);
                    }
                } else {
                    if (listener != null) {
                        listener.onQueryProductDetailFailure(billingResult.getResponseCode(), "");
                    }
                    LLog.re("startServiceConnection", "Google Play Connect Fail" + "!!!" + " >> " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged and nothing reconnects here; the next request finds
                // the client not ready and connects again.
                LLog.re("startServiceConnection", "Google Play Disconnected" + "!!!" + " >> ");
            }
        });
    }

    /**
     * mBillingClient may still be null here; the task receives the built client in
     * startServiceConnection when a connection is needed first, and the listener also hears
     * connection failures.
     */
    public void querySkuDetailAsync(String skuType,
                                    int from,
                                    Map<String, GoogleOrder> skuItemMap,
                                    List<Purchase> purchasesList,
                                    final BaseBillingUpdateListener listener) {
        executeServiceRequest(new QuerySkuDetailTask(mBillingClient, skuType, from, skuItemMap, purchasesList, listener), listener);
    }

    /**
     * The flow is built and launched on the UI thread of the given activity. Each product detail
     * becomes one ProductDetailsParams. Type value 1 adds it as is, and type value 2 adds it only
     * when a lowest-priced offer token is found. Any other value adds nothing.
     */
    public void startPayBill(final Activity activity,
                             final GoogleOrder purchasedOrder,
                             final List<ProductDetails> productDetailList,
                             BaseBillingUpdateListener listener) {

        this.billingUpdatesListener = listener;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                if (productDetailList != null) {
                    for (ProductDetails productDetail : productDetailList) {
                        // For One-time product
                        if (purchasedOrder.getProductTypeValue() == 1) {
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetail)
                                            .build()
                            );
                        }
                        // For subscription
                        if (purchasedOrder.getProductTypeValue() == 2) {
                            // Subscriptions need an offer token; a detail with an empty token is
                            // skipped, which can leave the param list empty.
                            String leastPricedOfferToken = GooglePayUtils.getLeastPricedOfferToken(productDetail.getSubscriptionOfferDetails());
                            LLog.d(TAG, "offer.leaseToken() >> " + leastPricedOfferToken);
                            if (!TextUtils.isEmpty(leastPricedOfferToken)) {
                                productDetailsParamsList.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetail)
                                                .setOfferToken(leastPricedOfferToken)
                                                .build()
                                );
                            }
                        }
                    }

                    if (purchasedOrder != null) {
                        BillingFlowParams billingFlowParams = null;
                        String productId = purchasedOrder.getProductId();
                        if (!TextUtils.isEmpty(productId)) {
                            // This one product id gets params with only the account id set; any
                            // other id also needs the order id, set as the profile id, or no
                            // params are built.
                            if (productId.contentEquals("com.lilithgame.wrapper.t2.rew")) {
                                billingFlowParams = BillingFlowParams.newBuilder()
                                        .setObfuscatedAccountId(purchasedOrder.getOpenId())
                                        .setProductDetailsParamsList(productDetailsParamsList).setIsOfferPersonalized(purchasedOrder.isOfferPersonalized()).build();
                            } else {
                                if (!TextUtils.isEmpty(purchasedOrder.getLilithOrderId())) {
                                    billingFlowParams = BillingFlowParams.newBuilder()
                                            // 设置渠道发起用户的身份信息
                                            .setObfuscatedAccountId(purchasedOrder.getOpenId())
                                            .setObfuscatedProfileId(purchasedOrder.getLilithOrderId())
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .setIsOfferPersonalized(purchasedOrder.isOfferPersonalized())
                                            .build();
                                }
                            }
                        }

                        // No params were built (no product id, or no Lilith order id): the
                        // purchase fails with DEVELOPER_ERROR instead of launching.
                        if (billingFlowParams == null) {
                            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
                            return;
                        }

                        // Stored only once params exist, so an early DEVELOPER_ERROR leaves the
                        // previous order in place.
                        globalTempPurchasedOrder = purchasedOrder;
                        // Launch the billing flow
                        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        // The launch code is only logged here; no listener is told of it from this
                        // method.
                        final int responseCode = billingResult.getResponseCode();
                        LLog.reportTraceLog(TAG, "startPayBill 支付响应码::--->[responseCode:  " + responseCode);
                    }
                }
            }
        });
    }

    /**
     * A null listener goes to executeServiceRequest, so a failed connection reports to no one;
     * only the task holds the listener.
     */
    public void queryAllUnFinishedPurchases(final BaseBillingUpdateListener listener) {
        executeServiceRequest(new QueryUnHandledPurchaseTask(mBillingClient, listener),null);
    }

    /**
     * Called by the client after a purchase flow, and directly by startPayBill with
     * DEVELOPER_ERROR. OK with a non-null list goes to onPurchasesUpdated with the stored order.
     * USER_CANCELED goes to onPurchasesCancel. Every other case, including OK with a null list,
     * goes to onPurchasesFailure. Nothing is reported while no listener is set.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        LLog.d(TAG, "startPayBill finish 支付响应码 >>  " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (billingUpdatesListener != null) {
                billingUpdatesListener.onPurchasesUpdated(billingResult, purchases, globalTempPurchasedOrder);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (billingUpdatesListener != null) {
                billingUpdatesListener.onPurchasesCancel(purchases);
            }
        } else {

            if (billingUpdatesListener != null) {
                billingUpdatesListener.onPurchasesFailure(billingResult, purchases, null);
            }
        }
    }

    /**
     * Without a ready client the task waits for the connection, and a failed setup drops it.
     */
    private void executeServiceRequest(final BaseTask task, final BaseBillingUpdateListener listener) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(task);
        } else {
            // Connect first; the task runs once setup succeeds
            LLog.re(TAG, "mBillingClient is null or not ready" + " " + mBillingClient);
            startServiceConnection(task, listener);
        }
    }

    /**
     * Leaves billingUpdatesListener and the stored order as they are; the next initBillingClient
     * or request builds a fresh client.
     */
    public void destroy() {
        LLog.d(TAG, "Destroying the manager.");
        // Ends and clears the shared client for all instances, whatever its connection state.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
