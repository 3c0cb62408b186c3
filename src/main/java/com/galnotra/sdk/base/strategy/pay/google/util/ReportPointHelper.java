/*
 * Sends payment-stage tracking logs for Google Play billing. Each public method hands its work to
 * the SDK's short-task executor and returns at once, so the logging runs off the caller's thread
 * and after the call returns. Every task catches its own exceptions and logs them locally, so they
 * never reach the executor. Order lists are summarized into parameter maps and uploaded under the
 * given tag with the "Payment" category. Query, request and cache events are formatted into single
 * strings for trace logs.
 */
package com.galnotra.sdk.base.strategy.pay.google.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计费阶段相关事件统计上报帮助类
 */
public class ReportPointHelper {

    /**
     * Only TAG_ACKED_ORDERS changes the report shape in reportPurchasePoint; any other tag sends
     * the plain order list.
     */
    public static final String TAG_ACK_ORDER_FAILED = "ack_order_failed";
    public static final String TAG_NEED_ACK_ORDERS = "need_ack_orders";
    public static final String TAG_ACKED_ORDERS = "acked_orders";

    //上报订单数据
    public static void reportPurchasePoint(final String tag, final List<GoogleOrder> orders) {
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty list uploads nothing. The list is read on the executor
                    // thread, so changes the caller makes after the call may show up in the
                    // report.
                    if (GooglePayUtils.isNotEmpty(orders)) {
                        HashMap<String, String> paralmap = new HashMap<>();
                        paralmap.put("count", String.valueOf(orders.size()));

                        if (tag.contentEquals(TAG_ACKED_ORDERS)) {
                            //返回的是确认接口 需要区分成功与失败
                            int successCount = 0;
                            JsonArray successOrders = new JsonArray();
                            JsonArray failedOrders = new JsonArray();
                            for (GoogleOrder order : orders) {
                                JsonObject object = GooglePayUtils.getGoogleOrderJsonObject(order);
                                // Status 0 counts as success, and any other value, including the
                                // -1 written when no status was read, counts as failed. For
                                // example, statuses 0, 0 and 2 give count 3, success_count 2 and
                                // one failed order.
                                if (order.getLilithOrderStatus() == 0) {
                                    successCount++;
                                    successOrders.add(object);
                                } else {
                                    failedOrders.add(object);
                                }
                            }
                            paralmap.put("success_count", String.valueOf(successCount));
                            paralmap.put("success_orders", successOrders.toString());
                            paralmap.put("failed_orders", failedOrders.toString());
                        }else {
                            //上报订单接口
                            paralmap.put("orders", GooglePayUtils.getOrderListJsonArray(orders));
                        }
                        LLog.d("AliLogTrackInteriorManager reportPurchasePoint >> ", paralmap.toString());
                        LLog.uploadLogWithParams(tag,"Payment",paralmap,true);
                    }
                } catch (Exception e) {
                    LLog.e("reportConsumePoint", e.toString());
                }
            }
        });
    }

    //由于与服务端交互失败 上报调取接口失败
    public static void reportPurchaseFailedPoint(final String tag, int code, final String info) {
        // The report is skipped when info is empty, so an error code alone is never uploaded.
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(() -> {
            try {
                if (!TextUtils.isEmpty(info)) {
                    HashMap<String, String> paralmap = new HashMap<>();
                    paralmap.put("error_info", info);
                    paralmap.put("error_code", String.valueOf(code));
                    LLog.uploadLogWithParams(tag,"Payment",paralmap,true);
                }
            } catch (Exception e) {
                LLog.e("purchaseFailedPoint", e.toString());
            }
        });

    }

    public static void reportQueryItems(String tag, String skuType, String[] productIds) {
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(() -> {
            try {
                StringBuilder builder = new StringBuilder();
                // Null ids print as "null", and an array of "a" and "b" prints as "[a, b]".
                String idsStr = productIds == null ? "null" : Arrays.asList(productIds).toString();
                builder.append("queryItems start >> ")
                        .append("skuType=")
                        .append(skuType)
                        .append(" productIds=")
                        .append(idsStr);
                LLog.reportTraceLog(tag, builder.toString());
            } catch (Exception e) {
                String message = "google_pay_manager_query_items_v5 fail";
                LLog.re(tag, message, e);
            }
        });

    }

    /**
     * success only chooses between a trace log and an error log. An empty skuType or errorResponse
     * prints as "null".
     */
    public static void reportPayRequest(String tag, String skuType, boolean success, int mCmd, int from, int payType, String errorResponse) {

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(() -> {
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("skuType=").append(TextUtils.isEmpty(skuType) ? "null" : skuType)
                        .append(" from=").append(from)
                        .append(" payType=").append(payType)
                        .append(" mCmd=").append(mCmd)
                        .append(" response=").append(TextUtils.isEmpty(errorResponse) ? "null" : errorResponse);
                if (success) {
                    LLog.reportTraceLog(tag, "pay_request_success >> " + builder);
                } else {
                    LLog.re(tag, "pay_request_failed >> " + builder);
                }
            } catch (Exception e) {
                LLog.re(tag, "pay_request thread fail", e);
            }
        });
    }


    public static void reportOOAPCache(String tag, Map<String, GoogleOrder> ooapPurchaseCache) {
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(() -> {
            try {
                // A null or empty cache produces no log at all.
                if (ooapPurchaseCache != null && !ooapPurchaseCache.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(" ooap cache size=").append(ooapPurchaseCache.size());
                    for (Map.Entry<String, GoogleOrder> entry : ooapPurchaseCache.entrySet()) {
                        String productId = entry.getKey();
                        GoogleOrder order = entry.getValue();
                        builder.append(" productId= ").append(TextUtils.isEmpty(productId) ? "null" : productId);
                        if (order != null) {
                            builder.append(" 缓存的ooap商品 order= ").append(order);
                        }
                        // The builder is not reset between entries, so each message repeats all
                        // earlier entries. With two cached products, the second message holds both
                        // product ids and the size prefix once.
                        LLog.reportTraceLog(tag, "reportOOAPCache start >> " + builder);
                    }
                }
            } catch (Exception e) {
                LLog.re(tag, "reportOOAPCache fail", e);
            }
        });
    }
}
