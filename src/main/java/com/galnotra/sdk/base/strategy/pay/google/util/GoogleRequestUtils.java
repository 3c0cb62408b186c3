/*
 * Builds the string parameter maps for Google Play payment requests to the backend, and writes
 * backend replies back onto GoogleOrder objects. Every request builder starts from
 * wrapPayRequestCommonParams. That method merges preset pay data into a map, passes it through the
 * HTTPS engine's wrapper and then adds fixed platform fields. Order-specific fields go on top, and
 * a list of orders is serialized as a Gson JSON array string under "data". The update methods
 * match backend orders to local GoogleOrders by product id and change status, type, order id or
 * price in place, so callers see the changes in the objects they passed.
 */
package com.galnotra.sdk.base.strategy.pay.google.util;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.network.HttpsEngine;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.model.SubPurchasedGoods;
import com.galnotra.sdk.base.strategy.pay.google.vo.PurchaseVo;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.presetdata.LLHLogPresetDataType;
import com.galnotra.sdk.presetdata.PresetDataManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google pay模块参数构建类
 */
public class GoogleRequestUtils {

    /**
     * 拼接获取Lilith订单号所需要的参数
     */
    public static Map<String, String> getGetLilithOrderIdCommonParams(GoogleOrder order) {
        // Common fields go in first, so any key set below with the same name replaces the common
        // value.
        Map<String, String> map = wrapPayRequestCommonParams(null);
        if (order != null) {
            map.put("context", order.getExt());
            map.put("product_type", order.getProductType());
            map.put("product_id", order.getProductId());
            // A blank description or title is sent as a single space rather than an empty string.
            map.put("body", TextUtils.isEmpty(order.getDescription()) ? " " : order.getDescription());
            map.put("subject", !TextUtils.isEmpty(order.getTitle()) ? order.getTitle() : " ");
            // Product type value 2 sends no price, only an empty currency. Any other value reads
            // the one-time goods price, so getDisposableGoods must return non-null on that path.
            if (order.getProductTypeValue() == 2) {
                map.put("currency", "");
            } else {
                DisposableGoods disposableGoods = order.getDisposableGoods();
                String currencyCode = disposableGoods.getPriceCurrencyCode();
                // total_fee is in micro units and exponent 6 gives the scale, e.g. 990000 micros
                // with exponent 6 means 0.99 in the given currency.
                map.put("total_fee", String.valueOf(disposableGoods.getPriceAmountMicros()));
                map.put("currency", currencyCode);
                map.put("exponent", "6");
            }
            if (!TextUtils.isEmpty(order.getNotifyArea())){
                map.put("notify_area",order.getNotifyArea());
            }
        }
        return map;
    }

    /**
     * 调用接口以便确认购买类型（消耗型和非消耗）
     */
    public static Map<String, String> getGetLilithPurchaseTypeCommonParams(List<GoogleOrder> googleOrders) {
        // A null or empty list still returns the common params, just without a "data" key.
        Map<String, String> map = wrapPayRequestCommonParams(null);
        if (googleOrders != null && !googleOrders.isEmpty()) {
            JsonArray jsonArray = new JsonArray();
            for (GoogleOrder googleOrder : googleOrders) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("product_id", googleOrder.getProductId());
                jsonObject.addProperty("sign_data", googleOrder.getSignData());
                jsonObject.addProperty("sign", googleOrder.getSign());
                jsonObject.addProperty("product_type", googleOrder.getProductType());
                jsonObject.addProperty("plat_serial", googleOrder.getGoogleOrderId());
                // getProductType must be non-null here because contentEquals is called on it; only
                // "inapp" entries carry a price and currency.
                if (googleOrder.getProductType().contentEquals("inapp")) {
                    DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
                    if (disposableGoods != null) {
                        jsonObject.addProperty("total_fee", disposableGoods.getPriceAmountMicros());// 交易总额 订单金额(==交易总额)
                        jsonObject.addProperty("currency", disposableGoods.getPriceCurrencyCode());// 交易币种
                    }
                }
                jsonArray.add(jsonObject);
            }
            map.put("data", jsonArray.toString());
        }
        return map;
    }


    public static Map<String, String> getSendPurchaseConfirmParams(List<GoogleOrder> orderList) {
        Map<String, String> map = wrapPayRequestCommonParams(null);
        // As above, an empty list yields only the common params; each entry pairs Google's signed
        // data with the backend order id for confirmation.
        if (GooglePayUtils.isNotEmpty(orderList)) {
            JsonArray jsonArray = new JsonArray();
            for (GoogleOrder order : orderList) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("sign_data", order.getSignData());
                jsonObject.addProperty("sign", order.getSign());
                jsonObject.addProperty("product_type", order.getProductType());
                jsonObject.addProperty("order_id", order.getLilithOrderId());
                jsonObject.addProperty("plat_serial", order.getGoogleOrderId());
                jsonArray.add(jsonObject);
            }
            map.put("data", jsonArray.toString());
        }
        return map;
    }

    /**
     * Each Purchase supplies its own signed JSON and signature. Product type, backend order id and
     * Google order id come from the single order, so every array entry shares those three values.
     */
    public static Map<String, String> getSendPayPurchaseParams(List<Purchase> purchases, GoogleOrder order) {
        Map<String, String> map = wrapPayRequestCommonParams(null);
        // order is only read when purchases is non-empty, so a null order is tolerated for an
        // empty list.
        if (GooglePayUtils.isPurchaseNotEmpty(purchases)) {
            JsonArray jsonArray = new JsonArray();
            for (Purchase purchase : purchases) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("sign_data", purchase.getOriginalJson());
                jsonObject.addProperty("sign", purchase.getSignature());
                jsonObject.addProperty("product_type", order.getProductType());
                jsonObject.addProperty("order_id", order.getLilithOrderId());
                jsonObject.addProperty("plat_serial", order.getGoogleOrderId());
                jsonArray.add(jsonObject);
            }
            map.put("data", jsonArray.toString());

        }
        return map;
    }

    /**
     * A non-null caller map is mutated by putAll, and preset pay data overwrites any keys of the
     * same name in it.
     */
    public static Map<String, String> wrapPayRequestCommonParams(Map<String, String> headParams) {
        Map<String, String> oldHeadParams = PresetDataManager.INSTANCE.getPresetData(LLHLogPresetDataType.PAY);
        if (headParams == null) {
            headParams = new HashMap<>();
        }
        headParams.putAll(oldHeadParams);
        // The fixed fields below are put into the wrapper's returned map, so they override any
        // same-named keys it produced.
        Map<String, String> params = HttpsEngine.getInstance().getRequestParamsWrapper().wrapRequestParams(headParams);
        params.put("is_test", "release"); //是否正式发布
        params.put("idfa", "");
        // String.valueOf turns the boolean into "true" or "false".
        params.put("is_simulator", String.valueOf(DeviceUtils.isEmulatorByDeviceCheck())); // 是否是模拟器
        params.put("plat_type", "1"); // 平台类型 1安卓
        params.put("pay_type", "2"); // 支付类型 2为android google pay
        return params;
    }

    /**
     * 更新内购订单的状态
     *
     * @param orders    后台返回的订单数据
     * @param orderList 内购订单
     */
    public static void updateGoogleOrdersStatus(List<PurchaseVo.PurchaseOrder> orders, List<GoogleOrder> orderList) {
        // orders must be non-null, while a null orderList leaves everything unchanged. Every local
        // order with a matching product id gets the status, and a later backend order with the
        // same product id overwrites an earlier one.
        for (PurchaseVo.PurchaseOrder order : orders) {
            int storeStatus = order.getStoreStatus();
            String productId = order.getProductId();
            if (orderList != null) {
                for (GoogleOrder googleOrder : orderList) {
                    if (!TextUtils.isEmpty(productId) && googleOrder.getProductId().contentEquals(productId)) {
                        googleOrder.setLilithOrderStatus(storeStatus);
                    }
                }
            }
        }
    }

    /**
     * 更新缓存反馈表的订单状态
     */
    public static void updateBuyOrdersStatus(PurchaseVo.PurchaseOrder order, GoogleOrder googleOrder) {
        if (googleOrder != null) {
            // Status is set first. Type value 1 updates the one-time goods price, and any other
            // value updates the subscription price, both from the backend's micro price.
            googleOrder.setLilithOrderStatus(order.getStoreStatus());
            if (googleOrder.getProductTypeValue() == 1) {
                DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
                if (disposableGoods != null) {
                    disposableGoods.setPrice(order.getMicroPrice());
                }
            } else {
                SubPurchasedGoods subPurchaseGoods = googleOrder.getSubPurchaseGoods();
                if (subPurchaseGoods != null) {
                    subPurchaseGoods.setPrice(order.getMicroPrice());
                }
            }
        }
    }



    /**
     * 更新google反馈表的订单状态
     */
    public static void updateGoogleOrders(List<PurchaseVo.PurchaseOrder> orders, List<GoogleOrder> orderList, int type) {
        // With a null orderList nothing is read or changed, not even orders.
        if (orderList != null) {
            for (PurchaseVo.PurchaseOrder order : orders) {
                String productId = order.getProductId();
                String productType = order.getProductType();
                String lilithOrderId = order.getOrderId();
                for (GoogleOrder googleOrder : orderList) {
                    if (!TextUtils.isEmpty(productId) && googleOrder.getProductId().contentEquals(productId)) {
                        /*
                         * 该请求同时兼具上报 与 确认 ，这里只接收两处单独使用时接口返回的状态
                         */
                        int status = -1;
                        // Type 328 takes the confirm status and 327 the store status; any other
                        // type writes -1 to the matched order.
                        if (type == 328) { // 确认接口
                            status = order.getConfirmStatus();
                        }
                        if (type == 327) { // 上报接口
                            status = order.getStoreStatus();
                        }
                        googleOrder.setLilithOrderStatus(status);
                        // An empty product type or order id from the backend keeps the local
                        // value.
                        if (!TextUtils.isEmpty(productType)) {
                            googleOrder.setProductType(productType);
                        }
                        if (!TextUtils.isEmpty(lilithOrderId)) {
                            googleOrder.setLilithOrderId(lilithOrderId);
                        }
                    }
                }
            }
        }
    }

}
