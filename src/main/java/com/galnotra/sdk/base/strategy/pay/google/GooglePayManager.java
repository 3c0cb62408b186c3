/*
 * Buy, price query and resume all share one lazily made BillingManager. A buy goes through one
 * PayListener, and the mPaying flag allows one buy at a time until a result is broadcast. Resume
 * uses the single mResumeListener field for both the unfinished-purchase query and the product
 * re-query. Its server answers go to a ResumeRequestListener per request, which consumes accepted
 * orders and reports each one with GooglePayUtils broadcasts. Network steps start through runLater
 * on the short task executor rather than on the billing callback thread.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;
import com.galnotra.sdk.base.strategy.pay.google.billing.BillingManager;
import com.galnotra.sdk.base.strategy.pay.google.billing.task.ConsumePurchaseTask;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;
import com.galnotra.sdk.base.strategy.pay.google.util.GoogleRequestUtils;
import com.galnotra.sdk.base.strategy.pay.google.util.ReportPointHelper;
import com.galnotra.sdk.base.strategy.pay.google.vo.PurchaseVo;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Google Play pay flow of the SDK: buying an item, querying store prices and finishing
 * purchases that were paid but never delivered. Holds the one BillingManager of the process
 * (the shared billing client calls back the first BillingManager only).
 * <p>
 * Buy: product details → Lilith order id from the pay server → Play billing flow → confirm with
 * the server (328) → consume → type-5 pay broadcast. Resume: owned, unconsumed purchases → confirm
 * (328, they carry a Lilith order id) or report (327, they do not) → consume → type-5 broadcast.
 */
public class GooglePayManager {
    private static final String TAG = "GooglePayManager";

    private static final String PATH_CREATE_ORDER = "/pay/google/order";
    private static final String PATH_REPORT = "/pay/google/report";
    private static final String PATH_CONFIRM = "/pay/google/confirm";

    private static final int CMD_CREATE_ORDER = 326;
    private static final int CMD_REPORT = 327;
    private static final int CMD_CONFIRM = 328;

    /** No logged-in user to pay for. */
    private static final int ERR_NOT_LOGIN = 10036101;
    /** Another payment is still running. */
    private static final int ERR_PAY_RUNNING = 10036102;
    /** The pay server gave no usable answer (no order id, no confirmation). */
    private static final int ERR_SERVER = 10036109;
    /** The product is not sold in the store (ITEM_UNAVAILABLE mapped). */
    private static final int ERR_ITEM_UNAVAILABLE = 10036120;

    /**
     * volatile makes the instance fully visible to other threads in the double-checked locking of
     * getInstance.
     */
    private static volatile GooglePayManager sInstance;

    /**
     * Set when a buy starts and cleared only by the instance sendPayResult, which every
     * PayListener outcome reaches.
     */
    private final AtomicBoolean mPaying = new AtomicBoolean(false);
    private BillingManager mBillingManager;

    public static GooglePayManager getInstance() {
        if (sInstance == null) {
            synchronized (GooglePayManager.class) {
                if (sInstance == null) {
                    sInstance = new GooglePayManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * synchronized so concurrent first calls cannot build two BillingManagers.
     */
    public synchronized BillingManager getBillingManager() {
        if (mBillingManager == null) {
            mBillingManager = new BillingManager(SDKRuntime.getInstance().getApplicationContext());
        }
        return mBillingManager;
    }

    /**
     * Buys one "inapp" product for the current user. The result always arrives later as the
     * type-5 pay broadcast, never inside this call.
     */
    public void startPay(final Activity activity, final String productId, final String context, final String notifyArea) {
        final User user = UserManager.getInstance().getCurrentUser();
        if (user == null || activity == null || TextUtils.isEmpty(productId)) {
            LLog.re(TAG, "startPay refused: user=" + user + " activity=" + activity + " productId=" + productId);
            // Refusals call the static broadcast directly, without clearing mPaying, so a running
            // buy keeps its lock. The result is still posted through runLater so it never arrives
            // inside startPay.
            runLater(() -> broadcastPayResult(productId, false, user == null ? ERR_NOT_LOGIN : ERR_ITEM_UNAVAILABLE, 0, 1));
            return;
        }
        // compareAndSet makes the check and the set one step, so two racing calls cannot both
        // start a buy.
        if (!mPaying.compareAndSet(false, true)) {
            LLog.re(TAG, "startPay refused: a payment is running");
            runLater(() -> broadcastPayResult(productId, false, ERR_PAY_RUNNING, 0, 1));
            return;
        }
        final GoogleOrder order = new GoogleOrder(productId, BillingClient.ProductType.INAPP, 1);
        order.setExt(context);
        order.setNotifyArea(notifyArea);
        String openId = user.userInfo.getOpen_id();
        // An empty open id falls back to the app uid as text, so the order always names a user.
        order.setOpenId(TextUtils.isEmpty(openId) ? String.valueOf(user.getAppUid()) : openId);

        Map<String, GoogleOrder> items = new HashMap<>();
        items.put(productId, order);
        // Only this product is queried, with a fresh PayListener that receives every later event
        // of this buy.
        getBillingManager().querySkuDetailAsync(BillingClient.ProductType.INAPP, BillingManager.FROM_DO_PAY, items, null,
                new PayListener(activity, productId));
    }

    /** Events of one buy flow. */
    private class PayListener implements BaseBillingUpdateListener {
        private final Activity activity;
        private final String productId;
        /**
         * Guards the failure path of this one buy, separate from mPaying.
         */
        private final AtomicBoolean failureSent = new AtomicBoolean(false);

        PayListener(Activity activity, String productId) {
            this.activity = activity;
            this.productId = productId;
        }

        @Override
        public void onQueryProductDetailFailure(int code, String msg) {
            // An OK code here means the query worked but the store returned no usable product, so
            // it maps to ERR_ITEM_UNAVAILABLE; any other code is turned into the SDK's Google
            // error code.
            int errCode = code == BillingClient.BillingResponseCode.OK ? ERR_ITEM_UNAVAILABLE : GooglePayUtils.getGoogleErrorCode(code);
            ReportPointHelper.reportPurchaseFailedPoint(TAG, errCode, "query product " + productId + " failed: " + code + " " + msg);
            sendPayResult(productId, false, errCode, 0, 1);
        }

        @Override
        public void onPurchaseQueryProductDetailSuccess(final GoogleOrder order, final List<ProductDetails> productDetails) {
            if (order == null || order.getDisposableGoods() == null) {
                sendPayResult(productId, false, ERR_ITEM_UNAVAILABLE, 0, 1);
                return;
            }
            final List<ProductDetails> details = new ArrayList<>();
            // Keeps only the details for this product id, so startPayBill receives just the item
            // being bought.
            for (ProductDetails d : productDetails) {
                if (productId.equals(d.getProductId())) {
                    details.add(d);
                }
            }
            // Creating the order is a network request, so it is posted off the billing callback
            // thread.
            runLater(() -> createOrder(order, details));
        }

        private void createOrder(final GoogleOrder order, final List<ProductDetails> details) {
            Map<String, String> params = GoogleRequestUtils.getGetLilithOrderIdCommonParams(order);
            HttpsEngine.getInstance().postHttpsJsonRequestAsync(PATH_CREATE_ORDER, params, null, new HttpsEngine.HttpRequestListener() {
                @Override
                public void onSuccess(int responseCode, String message, Bundle extra) {
                    // parseData returns null for a non-zero code or an unreadable body, so both
                    // cases end as a missing order id.
                    JSONObject data = parseData(message);
                    String orderId = data == null ? null : data.optString("order_id");
                    report(order, CMD_CREATE_ORDER, !TextUtils.isEmpty(orderId), message);
                    if (TextUtils.isEmpty(orderId)) {
                        // The failure code is the server's own code when the answer has one. For
                        // example, {"code":5001} gives 5001, while an unreadable body gives
                        // ERR_SERVER.
                        sendPayResult(productId, false, serverCode(message), 0, 1);
                        return;
                    }
                    order.setLilithOrderId(orderId);
                    // The server order id is set before the billing flow starts, so the purchase
                    // and the later confirm carry it, and this same listener receives the purchase
                    // events.
                    getBillingManager().startPayBill(activity, order, details, PayListener.this);
                }

                @Override
                public void onFail(int responseCode, Exception exception, Bundle extra) {
                    requestFailed(order, CMD_CREATE_ORDER, responseCode + " " + exception);
                }
            });
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases, final GoogleOrder order) {
            // updatePayGoogleOrder must match the purchase to this order and supply a Google order
            // id; otherwise the buy fails as a server error without confirming anything.
            if (order == null || !GooglePayUtils.updatePayGoogleOrder(purchases, order) || TextUtils.isEmpty(order.getGoogleOrderId())) {
                LLog.re(TAG, "purchase does not match the order: " + purchases + " / " + order);
                sendPayResult(productId, false, ERR_SERVER, 0, 1);
                return;
            }
            if (order.getState() != Purchase.PurchaseState.PURCHASED) {
                // Pending: Play finishes it later, and the unfinished-purchase query delivers it.
                LLog.reportTraceLog(TAG, "purchase pending " + order);
                // The buy ends as failed, which also frees mPaying for a new buy.
                sendPayResult(productId, false, GooglePayUtils.getGoogleErrorCode(BillingClient.BillingResponseCode.ERROR), 0, 1);
                return;
            }
            final List<GoogleOrder> orders = Collections.singletonList(order);
            // The order is recorded as needing acknowledgement before the confirm request, and the
            // acked or failed point is reported later depending on how confirm and consume end.
            ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_NEED_ACK_ORDERS, orders);
            runLater(() -> HttpsEngine.getInstance().postHttpsRequestAsyncPurchase(PATH_CONFIRM,
                    GoogleRequestUtils.getSendPayPurchaseParams(purchases, order), new HttpsEngine.HttpRequestListener() {
                        @Override
                        public void onSuccess(int responseCode, String message, Bundle extra) {
                            // The confirm answer may list several orders; only the one with this
                            // product id counts.
                            PurchaseVo.PurchaseOrder answer = findOrder(parseOrders(message), order.getProductId());
                            report(order, CMD_CONFIRM, answer != null, message);
                            if (answer == null) {
                                sendPayResult(productId, false, serverCode(message), 0, 1);
                                return;
                            }
                            GoogleRequestUtils.updateBuyOrdersStatus(answer, order);
                            // A status other than 0 means the server did not accept the purchase,
                            // so it is not consumed and the buy fails with ERR_SERVER.
                            if (order.getLilithOrderStatus() != 0) {
                                ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_ACKED_ORDERS, orders);
                                sendPayResult(productId, false, ERR_SERVER, 0, 1);
                                return;
                            }
                            consume(orders, (o, result) -> {
                                DisposableGoods goods = o.getDisposableGoods();
                                int quantity = goods == null ? 1 : goods.getQuantity();
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_ACKED_ORDERS, orders);
                                    long micros = goods == null ? 0 : goods.getPrice();
                                    // The broadcast price is the goods price divided by 10000. For
                                    // example, 1990000 gives 199, and missing goods give 0.
                                    sendPayResult(productId, true, 0, (int) (micros / 10000L), quantity);
                                } else {
                                    // Confirmed but not consumed: the unfinished-purchase query finishes it later.
                                    ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_ACK_ORDER_FAILED, orders);
                                    sendPayResult(productId, false, GooglePayUtils.getGoogleErrorCode(result.getResponseCode()), 0, quantity);
                                }
                            });
                        }

                        @Override
                        public void onFail(int responseCode, Exception exception, Bundle extra) {
                            requestFailed(order, CMD_CONFIRM, responseCode + " " + exception);
                        }
                    }));
        }

        @Override
        public void onPurchasesCancel(List<Purchase> purchases) {
            sendPayResult(productId, false, GooglePayUtils.getGoogleErrorCode(BillingClient.BillingResponseCode.USER_CANCELED), 0, 1);
        }

        @Override
        public void onPurchasesFailure(BillingResult billingResult, List<Purchase> purchases, GoogleOrder order) {
            sendPayResult(productId, false, GooglePayUtils.getGoogleErrorCode(billingResult.getResponseCode()), 0, 1);
        }

        private void report(GoogleOrder order, int cmd, boolean ok, String info) {
            ReportPointHelper.reportPayRequest(TAG, order.getProductType(), ok, cmd, BillingManager.FROM_DO_PAY,
                    GooglePayUtils.TYPE_BUY_CONFIRM, info);
        }

        private void requestFailed(GoogleOrder order, int cmd, String info) {
            report(order, cmd, false, info);
            sendPayResult(productId, false, ERR_SERVER, 0, 1);
        }

        /** Ends this buy flow; a failure is sent once, a later success still goes through. */
        private void sendPayResult(String itemId, boolean success, int errCode, int priceCents, int quantity) {
            // A failure goes out only on its first call, so a second failure of the same buy is
            // dropped; a success is never blocked by this flag.
            if (!success && !failureSent.compareAndSet(false, true)) {
                return;
            }
            GooglePayManager.this.sendPayResult(itemId, success, errCode, priceCents, quantity);
        }
    }

    private void sendPayResult(String itemId, boolean success, int errCode, int priceCents, int quantity) {
        // Clearing the flag before broadcasting lets a listener of the broadcast start a new buy
        // at once.
        mPaying.set(false);
        broadcastPayResult(itemId, success, errCode, priceCents, quantity);
    }

    /** The type-5 pay broadcast, with the extras GooglePayUtils uses (error code under ""). */
    private static void broadcastPayResult(String itemId, boolean success, int errCode, int priceCents, int quantity) {
        LLog.reportTraceLog(TAG, "pay result " + itemId + " success=" + success + " code=" + errCode + " price=" + priceCents);
        // The action comes from the app context, and setPackage keeps the broadcast inside this
        // app.
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
        intent.setPackage(SDKRuntime.getInstance().getApplicationContext().getPackageName());
        intent.putExtra("type", 5);
        intent.putExtra("success", success);
        intent.putExtra("price", priceCents);
        intent.putExtra("item_id", itemId);
        intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
        // The error code goes under an empty key, as the class comment says GooglePayUtils reads
        // it.
        intent.putExtra("", errCode);
        intent.putExtra("quantity", quantity);
        SDKRuntime.getInstance().sendBroadcast(intent);
    }

    /**
     * Answers cb.onCallback(true, 0, {"google_orders": ArrayList<GoogleOrder>}) with the products
     * the store sells, or (false, code, null).
     */
    public void queryItems(final String[] productIds, final SDKRemoteCallback cb) {
        ReportPointHelper.reportQueryItems(TAG, BillingClient.ProductType.INAPP, productIds);
        Map<String, GoogleOrder> items = new HashMap<>();
        // Null arrays and empty ids are skipped, and repeated ids collapse into one map entry. An
        // empty map is still passed to the query, and its answer comes through this listener.
        if (productIds != null) {
            for (String id : productIds) {
                if (!TextUtils.isEmpty(id)) {
                    items.put(id, new GoogleOrder(id, BillingClient.ProductType.INAPP, 1));
                }
            }
        }
        getBillingManager().querySkuDetailAsync(BillingClient.ProductType.INAPP, BillingManager.FROM_QUERY_ITEM, items, null,
                new BaseBillingUpdateListener() {
                    @Override
                    public void onQueryProductDetailFailure(int code, String msg) {
                        LLog.re(TAG, "queryItems failed: " + code + " " + msg);
                        cb.onCallback(false, code == BillingClient.BillingResponseCode.OK ? ERR_ITEM_UNAVAILABLE
                                : GooglePayUtils.getGoogleErrorCode(code), null);
                    }

                    @Override
                    public void onQueryProductsDetailSuccess(int from, List<GoogleOrder> orders, List<ProductDetails> productDetails) {
                        Bundle bundle = new Bundle();
                        // The orders are copied into an ArrayList because putSerializable needs a
                        // Serializable list.
                        bundle.putSerializable("google_orders", new ArrayList<>(orders));
                        cb.onCallback(true, 0, bundle);
                    }
                });
    }

    /**
     * Finds purchases Play holds as paid but unconsumed (app killed mid-pay, pending purchases
     * completed later, purchases made outside the app) and delivers them.
     */
    public void resumeUnfinished() {
        BillingManager bm = getBillingManager();
        // The client is set up before querying, because resume can run before any buy or price
        // query has created it.
        bm.initBillingClient();
        bm.queryAllUnFinishedPurchases(mResumeListener);
    }

    private final BaseBillingUpdateListener mResumeListener = new BaseBillingUpdateListener() {
        @Override
        public void onQueryPurchaseFinish(int errCode, List<Purchase> inAppPurchases, List<Purchase> subPurchases) {
            LLog.reportTraceLog(TAG, "unfinished purchases: code=" + errCode + " inapp=" + inAppPurchases.size()
                    + " subs=" + subPurchases.size());
            // The numbers 1 and 2 are the product type values passed to GooglePayUtils and set on
            // each resumed order, one per product type.
            resumeType(BillingClient.ProductType.INAPP, 1, inAppPurchases);
            resumeType(BillingClient.ProductType.SUBS, 2, subPurchases);
        }

        @Override
        public void onQueryAgainProductSuccess(String skuType, final List<GoogleOrder> orders, List<Purchase> purchases) {
            // These orders come back from a product re-query of purchases that need it, and they
            // go to the report command (327) instead of confirm.
            runLater(() -> HttpsEngine.getInstance().postHttpsRequestAsyncPurchase(PATH_REPORT,
                    GoogleRequestUtils.getGetLilithPurchaseTypeCommonParams(orders), new ResumeRequestListener(CMD_REPORT, skuType, orders)));
        }

        @Override
        public void onQueryProductDetailFailure(int code, String msg) {
            LLog.re(TAG, "resume: product query failed " + code + " " + msg);
        }
    };

    /**
     * GooglePayUtils sorts the purchases into finished orders, which are confirmed directly, and
     * orders that first need product details, which are re-queried through mResumeListener. Both
     * groups are tagged with the type value before any request.
     */
    private void resumeType(String skuType, int typeValue, List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        final List<GoogleOrder> finished = new ArrayList<>();
        Map<String, GoogleOrder> reconfirmMap = new HashMap<>();
        List<Purchase> reconfirmList = new ArrayList<>();
        GooglePayUtils.convertAllFinishedOrReconfirmPurchases(purchases, finished, reconfirmMap, reconfirmList, typeValue);
        for (GoogleOrder order : finished) {
            order.setProductTypeValue(typeValue);
        }
        for (GoogleOrder order : reconfirmMap.values()) {
            order.setProductTypeValue(typeValue);
        }
        if (!finished.isEmpty()) {
            ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_NEED_ACK_ORDERS, finished);
            // The request runs off the billing thread, and ResumeRequestListener consumes what the
            // server accepts.
            runLater(() -> HttpsEngine.getInstance().postHttpsRequestAsyncPurchase(PATH_CONFIRM,
                    GoogleRequestUtils.getSendPurchaseConfirmParams(finished), new ResumeRequestListener(CMD_CONFIRM, skuType, finished)));
        }
        if (!reconfirmMap.isEmpty()) {
            getBillingManager().querySkuDetailAsync(skuType, BillingManager.FROM_AGAIN_ITEM, reconfirmMap, reconfirmList, mResumeListener);
        }
    }

    /** Confirm (328) or report (327) answer of the resume flow: consume what the server accepted. */
    private class ResumeRequestListener implements HttpsEngine.HttpRequestListener {
        private final int cmd;
        private final String skuType;
        private final List<GoogleOrder> orders;

        ResumeRequestListener(int cmd, String skuType, List<GoogleOrder> orders) {
            this.cmd = cmd;
            this.skuType = skuType;
            this.orders = orders;
        }

        @Override
        public void onSuccess(int responseCode, String message, Bundle extra) {
            // A null list means a non-zero code, an unreadable body or no orders. Nothing is then
            // consumed, so the purchases stay unconsumed in Play and are offered again on the next
            // resume.
            List<PurchaseVo.PurchaseOrder> answers = parseOrders(message);
            int payType = cmd == CMD_CONFIRM ? GooglePayUtils.TYPE_RECONFIRM : GooglePayUtils.TYPE_BUY_OOAP;
            ReportPointHelper.reportPayRequest(TAG, skuType, answers != null, cmd, BillingManager.FROM_AGAIN_ITEM, payType, message);
            if (answers == null) {
                return;
            }
            // updateGoogleOrders sets each order's status from the answer, and only status 0
            // counts as accepted below.
            GoogleRequestUtils.updateGoogleOrders(answers, orders, cmd);
            final List<GoogleOrder> accepted = new ArrayList<>();
            for (GoogleOrder order : orders) {
                if (order.getLilithOrderStatus() == 0) {
                    accepted.add(order);
                }
            }
            if (accepted.isEmpty()) {
                ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_ACKED_ORDERS, orders);
                return;
            }
            // The synchronized list lets consume callbacks arrive on any thread. The acked point
            // is reported once, when the count reaches the accepted size; with 3 accepted orders
            // that is on the third callback.
            final List<GoogleOrder> done = Collections.synchronizedList(new ArrayList<>());
            consume(accepted, (order, result) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GooglePayUtils.sendResumePurchaseSucceedBroadcast(order);
                } else {
                    // A consume failure replaces the order's status with the billing response code
                    // before the failure broadcast is sent.
                    order.setLilithOrderStatus(result.getResponseCode());
                    GooglePayUtils.sendResumePurchaseFailedBroadcast(order, result);
                }
                done.add(order);
                if (done.size() == accepted.size()) {
                    ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_ACKED_ORDERS, orders);
                }
            });
        }

        @Override
        public void onFail(int responseCode, Exception exception, Bundle extra) {
            // A failed request only logs the report, and the purchases stay unconsumed for the
            // next resume.
            ReportPointHelper.reportPayRequest(TAG, skuType, false, cmd, BillingManager.FROM_AGAIN_ITEM,
                    cmd == CMD_CONFIRM ? GooglePayUtils.TYPE_RECONFIRM : GooglePayUtils.TYPE_BUY_OOAP,
                    responseCode + " " + exception);
        }
    }

    private void consume(List<GoogleOrder> orders, ConsumePurchaseTask.ConsumeCallback callback) {
        // Consuming goes through the billing manager's service connection, so it is not called on
        // the client directly. The callback receives each order with its BillingResult.
        getBillingManager().startServiceConnection(new ConsumePurchaseTask(orders, callback), null);
    }

    private static void runLater(Runnable runnable) {
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(runnable);
    }

    /** The "data" object of a pay server answer with code 0, else null. */
    private static JSONObject parseData(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A missing code reads as -1, so an answer without a code counts as an error.
            if (json.optInt("code", -1) != 0) {
                LLog.re(TAG, "pay server error: " + body);
                return null;
            }
            return json.optJSONObject("data");
        } catch (Exception e) {
            LLog.re(TAG, "pay server answer unreadable: " + body);
            return null;
        }
    }

    /** The business code of a failed answer, or ERR_SERVER. */
    private static int serverCode(String body) {
        try {
            int code = new JSONObject(body).optInt("code", 0);
            // 0 is not a failure code, so an answer with code 0 or no code still gives ERR_SERVER.
            return code != 0 ? code : ERR_SERVER;
        } catch (Exception e) {
            return ERR_SERVER;
        }
    }

    private static List<PurchaseVo.PurchaseOrder> parseOrders(String body) {
        JSONObject data = parseData(body);
        if (data == null) {
            return null;
        }
        PurchaseVo vo = new Gson().fromJson(data.toString(), PurchaseVo.class);
        // A missing orders list becomes null, so callers can treat an empty answer the same as a
        // failed one.
        return vo == null || vo.getOrders() == null ? null : vo.getOrders();
    }

    private static PurchaseVo.PurchaseOrder findOrder(List<PurchaseVo.PurchaseOrder> orders, String productId) {
        if (orders != null) {
            for (PurchaseVo.PurchaseOrder o : orders) {
                // Returns the first order whose product id matches; a null productId or a null
                // list gives null.
                if (productId != null && productId.equals(o.getProductId())) {
                    return o;
                }
            }
        }
        return null;
    }
}
