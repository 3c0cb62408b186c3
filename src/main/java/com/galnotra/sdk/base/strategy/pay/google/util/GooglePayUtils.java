package com.galnotra.sdk.base.strategy.pay.google.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.model.SubPurchasedGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.SubscriptionCombineItem;
import com.galnotra.sdk.base.strategy.pay.google.model.SubscriptionGoods;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GooglePayUtils {
    /**
     * Two-character module codes, each distinct, kept as public constants for other payment
     * classes.
     */
    public static final String ERROR_MODULE_DO_PAY = "01";
    public static final String REPORT_MODULE_QUERY_ITEM = "02";
    public static final String REPORT_MODULE_AGAIN = "03";

    public static final String TEST_OOAP_PRODUCTID = "com.lilithgame.wrapper.t2.rew";


    /**
     * Purchase-flow type codes with the distinct values 0, 1 and 2; unlike the string constants
     * they are not final.
     */
    public static int TYPE_BUY_CONFIRM = 0;
    public static int TYPE_RECONFIRM = 1;
    public static int TYPE_BUY_OOAP = 2;

    public static final String TAG = "GooglePayUtils";

    /**
     * Extracts the non-numeric part of a formatted price, usually its currency symbol, by
     * splitting on the numeric run and returning the first non-empty piece; for example
     * "US$1,234.56" splits into ["US$"] and returns "US$".
     */
    public static String getPriceTag(String price) {
        // Matches digits followed by any number of groups made of an optional separator (comma,
        // dot, apostrophe, middle dot or space) and more digits or dots, so grouped amounts such
        // as 1'234.56 or 1 234,56 are taken as one run.
        String pattern = "[0-9]+([,]?[.]?[']?[·]?[ ]?[0-9.]+)*";
        String[] split = price.split(pattern);
        // When the amount comes first, split leaves a leading empty piece, so the loop skips it;
        // "1.99 €" yields ["", " €"] and returns " €" with its leading space kept.
        if (split != null && split.length > 0) {
            for (int i = 0; i < split.length; i++) {
                String str = split[i];
                if (!TextUtils.isEmpty(str)) {
                    return str;
                }
            }
        }
        // Reached when the input is empty or is digits only; for example "100" is matched whole
        // and splits into an empty array.
        return "";
    }

    /**
     * Asks GoogleApiAvailability whether Play services meet minApkVersion and translates the
     * status into an SDK error code; success (status 0) and any status not listed give 0, the same
     * value returned when the check throws.
     */
    public static int isGooglePlayServicesAvailable(Activity activity, int minApkVersion) {
        try {
            int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity
                    , minApkVersion);
            // Stays 0 unless a case below matches, so callers cannot tell "available" from an
            // unmapped status.
            int ret = 0;
            switch (statusCode) {
                case -1:
                    ret = 10036127;
                    break;
                case 1:
                    ret = 10036128;
                    break;
                case 2:
                    ret = 10036129;
                    break;
                case 3:
                    ret = 10036130;
                    break;
                case 4:
                    ret = 10036131;
                    break;
                case 5:
                    ret = 10036132;
                    break;
                case 6:
                    ret = 10036133;
                    break;
                case 7:
                    ret = 10036134;
                    break;
                case 8:
                    ret = 10036135;
                    break;
                case 9:
                    ret = 10036136;
                    break;
                case 10:
                    ret = 10036137;
                    break;
                case 11:
                    ret = 10036139;
                    break;
                case 13:
                    ret = 10036140;
                    break;
                case 14:
                    ret = 10036141;
                    break;
                case 15:
                    ret = 10036142;
                    break;
                case 16:
                    ret = 10036143;
                    break;
                case 17:
                    ret = 10036144;
                    break;
                case 18:
                    ret = 10036145;
                    break;
                case 19:
                    ret = 10036146;
                    break;
                case 20:
                    ret = 10036147;
                    break;
            }
            return ret;
        } catch (Exception e) {
        }
        // Any exception from the availability check is swallowed and reported as 0.
        return 0;
    }

    /**
     * Checks Play services without a minimum version and, if the problem is one the user can fix,
     * hands off to the library's own resolution prompt; the method returns nothing and reports
     * only through trace logs.
     */
    public static void makeGooglePlayServicesAvailable(Activity activity) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(activity);
            // A SUCCESS status does nothing, so calling this when services are already usable has
            // no effect.
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    LLog.reportTraceLog("makeGooglePlayServicesAvailable", "can make available >>>" + result);
                    // The library starts the user-facing resolution on the given activity; its
                    // outcome is not awaited or returned here.
                    googleAPI.makeGooglePlayServicesAvailable(activity);
                } else {
                    LLog.reportTraceLog("makeGooglePlayServicesAvailable", "can not make available >>>" + result);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Picks the offer that owns the single cheapest pricing phase across all offers and returns
     * its token, or an empty string when the list is null, empty or has no usable phases.
     */
    public static String getLeastPricedOfferToken(List<ProductDetails.SubscriptionOfferDetails> offerDetails) {
        String leastPricedOfferToken = "";
        if (offerDetails == null || offerDetails.isEmpty()) {
            return leastPricedOfferToken;
        }
        // Starting at Long.MAX_VALUE means the first real phase price always replaces it.
        long leastPrice = Long.MAX_VALUE;
        for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
            ProductDetails.PricingPhases pricingPhases = offer.getPricingPhases();
            if (pricingPhases == null) {
                continue;
            }
            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
            if (pricingPhaseList == null || pricingPhaseList.isEmpty()) {
                continue;
            }
            for (ProductDetails.PricingPhase price : pricingPhaseList) {
                // The comparison is strict, so on a tie the earlier offer keeps the token; a
                // free-trial phase at 0 micros beats any paid phase, e.g. offer A with phases [0,
                // 9990000] wins over offer B with [4990000].
                if (leastPrice > price.getPriceAmountMicros()) {
                    leastPrice = price.getPriceAmountMicros();
                    leastPricedOfferToken = offer.getOfferToken();
                }
            }
        }

        return leastPricedOfferToken;
    }

    /**
     * Copies the one-time offer's price fields into a new DisposableGoods and then runs its two
     * setSdkConvert steps; null details give null, which updateGoogleDetailList checks for.
     */
    public static DisposableGoods getDisposableGoods(ProductDetails.OneTimePurchaseOfferDetails inAppDetails) {
        if (inAppDetails != null) {
            DisposableGoods disposableGoods = new DisposableGoods();
            disposableGoods.setFormattedPrice(inAppDetails.getFormattedPrice());
            disposableGoods.setPriceAmountMicros(inAppDetails.getPriceAmountMicros());
            disposableGoods.setPriceCurrencyCode(inAppDetails.getPriceCurrencyCode());
            disposableGoods.setSdkConvertSymbol();
            disposableGoods.setSdkConvertCurrencyCodeWithSymbol();
            return disposableGoods;
        }
        return null;
    }

    /**
     * Turns each subscription offer into one SubscriptionGoods, and each of its pricing phases
     * into a SubscriptionCombineItem tagged with the given product id and type; a null or empty
     * offer list gives null, not an empty list.
     */
    public static List<SubscriptionGoods> getSubscriptionGoods(String productId
            , String productType, List<ProductDetails.SubscriptionOfferDetails> subDetails) {
        if (subDetails != null && !subDetails.isEmpty()) {
            List<SubscriptionGoods> list = new ArrayList<>();
            for (ProductDetails.SubscriptionOfferDetails goods : subDetails) {
                SubscriptionGoods goo = new SubscriptionGoods();
                goo.setOfferToken(goods.getOfferToken());
                goo.setOfferTags(goods.getOfferTags());
                // Each phase becomes one combine item, so a trial-then-recurring offer produces
                // two items in phase order.
                List<ProductDetails.PricingPhase> pricingPhases = goods.getPricingPhases().getPricingPhaseList();
                if (pricingPhases != null && !pricingPhases.isEmpty()) {
                    List<SubscriptionCombineItem> childList = new ArrayList<>();
                    for (ProductDetails.PricingPhase item : pricingPhases) {
                        SubscriptionCombineItem i = new SubscriptionCombineItem();
                        i.setProductId(productId);
                        i.setProductType(productType);
                        i.setBillingCycleCount(item.getBillingCycleCount());
                        i.setFormattedPrice(item.getFormattedPrice());
                        // The phase's billing period string is stored in the billing item name
                        // field.
                        i.setBillingItemName(item.getBillingPeriod());
                        i.setPriceAmountMicros(item.getPriceAmountMicros());
                        i.setPriceCurrencyCode(item.getPriceCurrencyCode());
                        i.setRecurrenceMode(item.getRecurrenceMode());
                        i.setSdkConvertSymbol();
                        i.setSdkConvertCurrencyCodeWithSymbol();
                        childList.add(i);
                    }
                    goo.setCombineItems(childList);
                }
                // An offer is added even when it has no phases, in which case its combine items
                // are never set.
                list.add(goo);
            }
            return list;
        }
        return null;
    }

    /**
     * Builds a GoogleOrder from a Purchase. productTypeValue 1 marks a one-time "inapp" order and
     * attaches DisposableGoods, 2 marks a "subs" order and attaches SubPurchasedGoods, and any
     * other value leaves both the product type and the goods unset.
     */
    public static GoogleOrder newGoogleOrderByPurchase(Purchase purchase, int productTypeValue) {
        GoogleOrder good = new GoogleOrder();
        // Only the first product of the purchase is used; get(0) throws on an empty product list.
        String productId = purchase.getProducts().get(0);
        String googleOrderId = purchase.getOrderId();
        String lilithOrderId = "";
        String accountId = "";
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            lilithOrderId = accountIdentifiers.getObfuscatedProfileId();
            accountId = accountIdentifiers.getObfuscatedAccountId();
        }
        int quantity = purchase.getQuantity();
        int purchaseState = purchase.getPurchaseState();
        long buyTime = purchase.getPurchaseTime();
        String packageName = purchase.getPackageName();
        String sign_data = purchase.getOriginalJson();
        String sign = purchase.getSignature();
        String purchaseToken = purchase.getPurchaseToken();

        LLog.d(TAG, "newGoogleGoodByPurchase  productId >> " + productId);
        LLog.d(TAG, "newGoogleGoodByPurchase  lilithOrderId  >> " + lilithOrderId);
        LLog.d(TAG, "newGoogleGoodByPurchase  googleOrderId  >> " + googleOrderId);
        LLog.d(TAG, "newGoogleGoodByPurchase  accountId  >> " + accountId);
        LLog.d(TAG, "newGoogleGoodByPurchase  quantity  >> " + quantity);
        LLog.d(TAG, "newGoogleGoodByPurchase  state  >> " + purchaseState);
        LLog.d(TAG, "newGoogleGoodByPurchase  buyTime  >> " + buyTime);
        LLog.d(TAG, "newGoogleGoodByPurchase  packageName  >> " + packageName);
        LLog.d(TAG, "newGoogleGoodByPurchase  sign_data  >> " + sign_data);
        LLog.d(TAG, "newGoogleGoodByPurchase  sign  >> " + sign);
        LLog.d(TAG, "newGoogleGoodByPurchase  purchaseToken  >> " + purchaseToken);

        good.setProductId(productId);
        good.setGoogleOrderId(googleOrderId);
        good.setLilithOrderId(lilithOrderId);
        good.setAccountId(accountId);
        good.setPackageName(packageName);
        good.setState(purchaseState);
        good.setPurchaseToken(purchaseToken);
        good.setSignData(sign_data);
        good.setSign(sign);
        good.setPurchaseTime(buyTime);
        // The two checks are independent ifs, but since the values differ at most one branch runs.
        if (productTypeValue == 1) {
            DisposableGoods disposableGoods = new DisposableGoods();
            disposableGoods.setProductId(productId);
            disposableGoods.setTypeValue(productTypeValue);
            disposableGoods.setQuantity(quantity);
            disposableGoods.setState(purchaseState);

            good.setProductType("inapp");
            good.setDisposableGoods(disposableGoods);
        }
        if (productTypeValue == 2) {
            SubPurchasedGoods subPurchasedGoods = new SubPurchasedGoods();
            subPurchasedGoods.setProductId(productId);
            subPurchasedGoods.setQuantity(quantity);
            subPurchasedGoods.setState(purchaseState);

            good.setProductType("subs");
            good.setSubPurchaseGoods(subPurchasedGoods);
        }
        return good;
    }

    /**
     * Refreshes an existing order from the first purchase in the list. It returns true whenever
     * that purchase has a non-empty profile id, but copies fields only when the order's SDK order
     * id equals that profile id; it returns false for a null or empty list, missing identifiers or
     * an empty profile id.
     */
    public static boolean updatePayGoogleOrder(List<Purchase> purchaseList, GoogleOrder good) {
        if (isPurchaseNotEmpty(purchaseList)) {
            Purchase purchase = purchaseList.get(0);
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                String profileId = accountIdentifiers.getObfuscatedProfileId();
                if (!TextUtils.isEmpty(profileId)) {
                    // getLilithOrderId() is dereferenced directly, so the order must already carry
                    // an SDK order id.
                    if (good.getLilithOrderId().contentEquals(profileId)) {
                        String googleOrderId = purchase.getOrderId();
                        long buyTime = purchase.getPurchaseTime();
                        String sign = purchase.getSignature();
                        String purchaseToken = purchase.getPurchaseToken();
                        String sign_data = purchase.getOriginalJson();
                        int state = purchase.getPurchaseState();

                        good.setGoogleOrderId(googleOrderId);
                        good.setPurchaseTime(buyTime);
                        good.setSign(sign);
                        good.setPurchaseToken(purchaseToken);
                        good.setSignData(sign_data);
                        good.setState(state);
                        // A type 1 order updates its existing DisposableGoods in place, and does
                        // nothing if there is none; any other type replaces the subscription goods
                        // with a fresh SubPurchasedGoods built from the purchase and the order's
                        // text fields.
                        if (good.getProductTypeValue() == 1) {
                            DisposableGoods disposableGoods = good.getDisposableGoods();
                            if (disposableGoods != null) {
                                disposableGoods.setQuantity(purchase.getQuantity());
                                disposableGoods.setTitle(good.getTitle());
                                disposableGoods.setDescription(good.getDescription());
                                disposableGoods.setName(good.getName());
                                disposableGoods.setState(purchase.getPurchaseState());
                            }
                        } else {
                            SubPurchasedGoods subPurchasedGoods = new SubPurchasedGoods();
                            subPurchasedGoods.setQuantity(purchase.getQuantity());
                            subPurchasedGoods.setTitle(good.getTitle());
                            subPurchasedGoods.setDescription(good.getDescription());
                            subPurchasedGoods.setName(good.getName());
                            subPurchasedGoods.setState(purchase.getPurchaseState());
                            good.setSubPurchaseGoods(subPurchasedGoods);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts every purchase, in list order, into a subscription order (type value 2), with no
     * filtering.
     */
    public static List<GoogleOrder> getUnPurchaseSubs(List<Purchase> purchasesList) {
        List<GoogleOrder> googleOrderList = new ArrayList<>();
        for (Purchase purchases : purchasesList) {
            GoogleOrder good = newGoogleOrderByPurchase(purchases, 2);
            googleOrderList.add(good);
        }
        return googleOrderList;
    }

    /**
     * Fills an order from ProductDetails according to mSkuType and appends it to googleOrders. An
     * mFrom of 3 keeps the order's existing texts and refreshes prices on goods it already holds;
     * any other value copies texts and builds new goods keyed by tempKey.
     */
    public static void updateGoogleDetailList(String mSkuType, int mFrom, String tempKey, String productTypeName
            , GoogleOrder googleOrder, ProductDetails productDetails, ArrayList<GoogleOrder> googleOrders) {
        // With mFrom 3 the title, name and description already on the order are kept.
        if (mFrom != 3) {
            googleOrder.setTitle(productDetails.getTitle());
            googleOrder.setName(productDetails.getName());
            googleOrder.setDescription(productDetails.getDescription());
        }
        if (mSkuType.contentEquals("inapp")) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            // In the mFrom 3 path the price is written into the existing DisposableGoods, and
            // nothing changes if the order has none.
            if (mFrom == 3) {
                DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
                if (disposableGoods != null) {
                    disposableGoods.setFormattedPrice(oneTimePurchaseOfferDetails.getFormattedPrice());
                    disposableGoods.setPriceAmountMicros(oneTimePurchaseOfferDetails.getPriceAmountMicros());
                    disposableGoods.setPriceCurrencyCode(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                    disposableGoods.setSdkConvertSymbol();
                    disposableGoods.setSdkConvertCurrencyCodeWithSymbol();
                }
            } else {
                // Otherwise a new DisposableGoods is built, and its product id and type come from
                // tempKey and productTypeName rather than from the details.
                DisposableGoods disposableGoods = getDisposableGoods(oneTimePurchaseOfferDetails);
                if (disposableGoods != null) {
                    disposableGoods.setProductType(productTypeName);
                    disposableGoods.setProductId(tempKey);
                    googleOrder.setDisposableGoods(disposableGoods);
                }
            }
            // The order is appended for "inapp" and, in the next block, for "subs"; any other sku
            // type leaves googleOrders unchanged.
            googleOrders.add(googleOrder);
        }
        if (mSkuType.contentEquals("subs")) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            List<SubscriptionGoods> subscriptionGoods = getSubscriptionGoods(tempKey, productTypeName, subscriptionOfferDetails);
            // The type value is set to 2 only when the details yield at least one offer; the order
            // is appended in either case.
            if (subscriptionGoods != null) {
                googleOrder.setSubscriptionGoods(subscriptionGoods);
                googleOrder.setProductTypeValue(2);
            }
            googleOrders.add(googleOrder);
        }
    }

    /**
     * Null-safe non-empty check for order lists.
     */
    public static boolean isNotEmpty(List<GoogleOrder> googleOrderList) {
        return googleOrderList != null && !googleOrderList.isEmpty();
    }

    /**
     * Null-safe non-empty check for purchase lists.
     */
    public static boolean isPurchaseNotEmpty(List<Purchase> googleOrderList) {
        return googleOrderList != null && !googleOrderList.isEmpty();
    }

    /**
     * Sends up to two broadcasts, one for each non-empty list: type 19 with the gift-card skus and
     * type 20 with the points skus, as the log texts label them.
     */
    public static void sendOOAPBroadcast(List<String> payGiftCardGoodsList, List<String> payPointGoodsList) {
        if (payGiftCardGoodsList != null && payGiftCardGoodsList.size() > 0) {
            LLog.reportTraceLog("sendOOAPBroadcast", "sendOOAPBroadcast OOAP 礼品卡商品  >>> " + payGiftCardGoodsList);
            // The action comes from the app context, and setPackage limits delivery to receivers
            // in the app's own package.
            Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
            intent.setPackage(SDKRuntime.getInstance().getApplicationContext().getPackageName());
            intent.putExtra("type", 19);
            // The sku list is sent as a String[] under "goods_skus".
            intent.putExtra("goods_skus", payGiftCardGoodsList.toArray(new String[payGiftCardGoodsList.size()]));
            SDKRuntime.getInstance().getApplicationContext().sendBroadcast(intent);
        }
        if (payPointGoodsList != null && payPointGoodsList.size() > 0) {
            LLog.reportTraceLog("sendOOAPBroadcast", "sendOOAPBroadcast OOAP 积分商品 >>> " + payPointGoodsList);
            Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
            intent.setPackage(SDKRuntime.getInstance().getApplicationContext().getPackageName());
            intent.putExtra("type", 20);
            intent.putExtra("goods_skus", payPointGoodsList.toArray(new String[payPointGoodsList.size()]));
            SDKRuntime.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    /*积分商品 监听 补肖结果*/
    public static void sendResumePurchaseSucceedBroadcast(GoogleOrder googleOrder) {
        if (googleOrder != null) {
            LLog.reportTraceLog("sendResumePurchaseSucceedBroadcast", "积分商品发货 >> success >>> " + googleOrder.getProductId());
            Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
            intent.setPackage(SDKRuntime.getInstance().getApplicationContext().getPackageName());
            intent.putExtra("type", 5);
            intent.putExtra("success", true);
            intent.putExtra("price", 0);
            intent.putExtra("item_id", googleOrder.getProductId());
            intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
            // This empty-named extra is 0 here, while the failure variant puts its error code
            // under the same key.
            intent.putExtra("", 0);
            // Quantity defaults to 1 and is taken from the DisposableGoods only for type 1 orders
            // that have them.
            int quantity = 1;
            if (googleOrder.getProductTypeValue() == 1) {
                DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
                if (disposableGoods != null) {
                    quantity = disposableGoods.getQuantity();
                }
            }
            intent.putExtra("quantity", quantity);
            // Unlike sendOOAPBroadcast, delivery goes through SDKRuntime.sendBroadcast rather than
            // the context's.
            SDKRuntime.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Failure counterpart of the success broadcast, with the same type 5 and item fields, success
     * false, and an error code in the empty-named extra.
     */
    public static void sendResumePurchaseFailedBroadcast(GoogleOrder googleOrder, BillingResult result) {
        if (googleOrder != null) {
            LLog.reportTraceLog("sendResumePurchaseSucceedBroadcast", "积分商品发货 >> failed >>> " + googleOrder.getProductId());
            Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
            intent.setPackage(SDKRuntime.getInstance().getApplicationContext().getPackageName());
            intent.putExtra("type", 5);
            intent.putExtra("success", false);
            intent.putExtra("price", 0);
            intent.putExtra("item_id", googleOrder.getProductId());
            intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
            // A BillingResult's response code is mapped through getGoogleErrorCode; without a
            // result a fixed fallback code is used.
            if (result != null) {
                intent.putExtra("", getGoogleErrorCode(result.getResponseCode()));
            } else {
                intent.putExtra("", 10036109);
            }
            int quantity = 1;
            if (googleOrder.getProductTypeValue() == 1) {
                DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
                if (disposableGoods != null) {
                    quantity = disposableGoods.getQuantity();
                }
            }
            intent.putExtra("quantity", quantity);
            SDKRuntime.getInstance().sendBroadcast(intent);
        }
    }

    public static String getPurchaseProductId(Purchase purchase) {
        if (purchase != null) {
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                if (!TextUtils.isEmpty(obfuscatedProfileId)) {
                    return obfuscatedProfileId;
                }
            }
        }
        return null;
    }

    /**
     * Returns the Google order id, with an empty id turned into null.
     */
    public static String getPurchaseOrderId(Purchase purchase) {
        if (purchase != null) {
            String orderId = purchase.getOrderId();
            if (!TextUtils.isEmpty(orderId)) {
                return orderId;
            }
        }
        return null;
    }

    /**
     * Wraps the order's SDK order id as {"id": ...}; a null order gives {}, and a missing id is
     * written as the literal text "null".
     */
    public static JsonObject getGoogleOrderJsonObject(GoogleOrder googleOrders) {
        String lilithOrderId;
        JsonObject object = new JsonObject();
        if (googleOrders != null) {
            lilithOrderId = googleOrders.getLilithOrderId();

            if (!TextUtils.isEmpty(lilithOrderId)) {
                object.addProperty("id", lilithOrderId);
            } else {
                object.addProperty("id", "null");
            }
        }
        return object;
    }

    /**
     * Same shape as getGoogleOrderJsonObject, but built from the purchase's Google order id.
     */
    public static JsonObject getGoogleOrderIdJsonObject(Purchase purchase) {
        String orderId;
        JsonObject object = new JsonObject();
        if (purchase != null) {
            orderId = purchase.getOrderId();

            if (!TextUtils.isEmpty(orderId)) {
                object.addProperty("id", orderId);
            } else {
                object.addProperty("id", "null");
            }
        }
        return object;
    }

    /**
     * Serialises one {"id": ...} object per order, e.g. [{"id":"A1"},{"id":"null"}]; the list
     * itself must not be null.
     */
    public static String getOrderListJsonArray(List<GoogleOrder> googleOrders) {
        String lilithOrderId;
        JsonArray array = new JsonArray();
        JsonObject jobj;
        for (GoogleOrder orders : googleOrders) {
            jobj = new JsonObject();
            lilithOrderId = orders.getLilithOrderId();

            if (!TextUtils.isEmpty(lilithOrderId)) {
                jobj.addProperty("id", lilithOrderId);
            } else {
                jobj.addProperty("id", "null");
            }
            array.add(jobj);
        }
        return array.toString();
    }

    /**
     * Builds a one-element array whose id is the profile id, falling back to the Google order id
     * and then to "null"; a null purchase gives "[]".
     */
    public static String getPurchaseJsonArray(Purchase purchase) {
        JsonArray array = new JsonArray();
        if (purchase != null) {
            String purchaseProductId = getPurchaseProductId(purchase);
            JsonObject jobj = new JsonObject();
            if (!TextUtils.isEmpty(purchaseProductId)) {
                jobj.addProperty("id", purchaseProductId);
            } else {
                String purchaseOrderId = getPurchaseOrderId(purchase);
                if (!TextUtils.isEmpty(purchaseOrderId)) {
                    jobj.addProperty("id", purchaseOrderId);
                } else {
                    jobj.addProperty("id", "null");
                }
            }
            array.add(jobj);
        }
        return array.toString();
    }


    /**
     * Applies the same fallback order to each purchase; a null or empty list gives "[]".
     */
    public static String getPurchaseListJsonArray(List<Purchase> purchases) {
        JsonArray array = new JsonArray();
        if (purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                String purchaseProductId = getPurchaseProductId(purchase);
                JsonObject jobj = new JsonObject();
                if (!TextUtils.isEmpty(purchaseProductId)) {
                    jobj.addProperty("id", purchaseProductId);
                } else {
                    String purchaseOrderId = getPurchaseOrderId(purchase);

                    if (!TextUtils.isEmpty(purchaseOrderId)) {
                        jobj.addProperty("id", purchaseOrderId);
                    } else {
                        jobj.addProperty("id", "null");
                    }
                }
                array.add(jobj);
            }
        }
        return array.toString();
    }


    /**
     * Sorts purchases into caller-owned outputs, which are appended to and never cleared. A
     * purchase with a profile id becomes a finished order, and one without it is queued for
     * reconfirmation in both the map and the raw list; null entries are skipped.
     */
    public static void convertAllFinishedOrReconfirmPurchases(List<Purchase> purchasesList
            , List<GoogleOrder> finishedPurchaseList, Map<String, GoogleOrder> reconfirmPurchaseMap
            , List<Purchase> reconfirmPurchaseList, int productTypeValue) {
        String productId;
        for (Purchase purchases : purchasesList) {
            if (purchases == null) {
                continue;
            }
            GoogleOrder googleOrder = newGoogleOrderByPurchase(purchases, productTypeValue);
            productId = getPurchaseProductId(purchases);
            if (!TextUtils.isEmpty(productId)) {//带有lilith订单号
                finishedPurchaseList.add(googleOrder);
            } else {//无lilith订单号,需重新确认
                // The map is keyed by Google product id, so a later purchase of the same product
                // replaces the earlier map entry while the raw list keeps both.
                reconfirmPurchaseMap.put(googleOrder.getProductId(), googleOrder);
                reconfirmPurchaseList.add(purchases);
            }
        }
    }


    /**
     * Maps a Play Billing response code to an SDK error code; unlisted codes pass through
     * unchanged, e.g. 0 returns 0.
     */
    public static int getGoogleErrorCode(int responseCode) {
        int errorCode = responseCode;
        switch (responseCode) {
            case 1:
                errorCode = 10036114;//用户取消
                break;
            case 2:
                errorCode = 10036118;//服务不可用,网络连接问题
                break;
            case 3:
                errorCode = 10036119;//API不支持
                break;
            case 4:
                errorCode = 10036120;//该商品目前不可用
                break;
            case 5:
                errorCode = 10036121;//API参数错误
                break;
            case 6:
                errorCode = 10036122;//支付过程发生意外
                break;
            case 7:
                errorCode = 10036123;//商品已拥有
                break;
            case 8:
                errorCode = 10036124;//商品不可使用
                break;
            case 12:
                errorCode = 10036148;//网络问题
                break;
            case -1:
                errorCode = 10036117;//与Google服务 断开连接
                break;
            case -2:
                errorCode = 10036115;//该版本不支持
                break;
        }
        return errorCode;
    }

}
