// STAND-IN for Google Play Billing Library (com.android.billingclient:billing 6.x), not served on Maven Central.
// Behaviour: connects at once; product details come from the catalog file billing-stub/catalog.json
// on the classpath; the device owns no purchases; every billing flow ends unpaid (USER_CANCELED
// through the PurchasesUpdatedListener). Every listener call is posted to the main looper, as the
// real library does. Tests alone may set purchaseHookForTests to answer a flow with a purchase, or
// call ownPurchaseForTests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Answers a billing flow with a purchase (or null for unpaid). Only tests set one. */
    public interface PurchaseHook {
        Purchase pay(BillingFlowParams params);
    }

    public static volatile PurchaseHook purchaseHookForTests;

    /** Makes the device own a purchase made outside the app (e.g. a promo code). Only tests call it. */
    public static void ownPurchaseForTests(Purchase purchase) {
        OWNED.add(purchase);
    }

    /** Purchases the device owns and has not consumed, shared by every client (the Play Store's view). */
    private static final List<Purchase> OWNED = new CopyOnWriteArrayList<>();

    private static final String CATALOG = "billing-stub/catalog.json";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        if (ready) {
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            return;
        }
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "");
        }
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult launch;
        if (!ready) {
            launch = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        } else if (params == null || params.getProductDetailsParamsList().isEmpty()) {
            launch = result(BillingResponseCode.DEVELOPER_ERROR, "Invalid billing flow params");
        } else if (isOwned(params.getProductDetailsParamsList().get(0).getProductDetails().getProductId())) {
            launch = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else {
            launch = result(BillingResponseCode.OK, "");
        }
        if (launch.getResponseCode() != BillingResponseCode.OK) {
            mainHandler.post(() -> listener.onPurchasesUpdated(launch, null));
            return launch;
        }
        PurchaseHook hook = purchaseHookForTests;
        final Purchase purchase = hook == null ? null : hook.pay(params);
        mainHandler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            } else {
                OWNED.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            }
        });
        return launch;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        BillingResult answer;
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        } else if (params.getProductList().isEmpty()) {
            answer = result(BillingResponseCode.DEVELOPER_ERROR, "Product list must not be empty");
        } else {
            try {
                JSONArray catalog = readCatalog();
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject entry = catalog.getJSONObject(i);
                        if (product.getProductId().equals(entry.optString("productId"))
                                && product.getProductType().equals(entry.optString("type"))) {
                            found.add(new ProductDetails(entry));
                        }
                    }
                }
                answer = result(BillingResponseCode.OK, "");
            } catch (Exception e) {
                answer = result(BillingResponseCode.ERROR, String.valueOf(e));
            }
        }
        final BillingResult finalAnswer = answer;
        mainHandler.post(() -> responseListener.onProductDetailsResponse(finalAnswer, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult answer;
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        } else {
            for (Purchase purchase : OWNED) {
                if (params.getProductType().equals(typeOf(purchase))) {
                    purchases.add(purchase);
                }
            }
            answer = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(answer, purchases));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult answer = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected")
                : removeOwned(token) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> responseListener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        } else {
            for (Purchase purchase : OWNED) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        OWNED.set(OWNED.indexOf(purchase), new Purchase(json.toString(), purchase.getSignature()));
                        answer = result(BillingResponseCode.OK, "");
                    } catch (Exception e) {
                        answer = result(BillingResponseCode.ERROR, String.valueOf(e));
                    }
                }
            }
        }
        final BillingResult finalAnswer = answer;
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    private static boolean isOwned(String productId) {
        for (Purchase purchase : OWNED) {
            if (purchase.getProducts().contains(productId) && ProductType.INAPP.equals(typeOf(purchase))) {
                return true;
            }
        }
        return false;
    }

    private static boolean removeOwned(String token) {
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(token)) {
                return OWNED.remove(purchase);
            }
        }
        return false;
    }

    /** The product type of an owned purchase, looked up in the catalog (inapp when unknown). */
    private static String typeOf(Purchase purchase) {
        try {
            JSONArray catalog = readCatalog();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.getJSONObject(i);
                if (purchase.getProducts().contains(entry.optString("productId"))) {
                    return entry.optString("type");
                }
            }
        } catch (Exception ignored) {
        }
        return ProductType.INAPP;
    }

    private static JSONArray readCatalog() throws Exception {
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOG)) {
            if (in == null) {
                throw new IllegalStateException(CATALOG + " not on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8")).getJSONArray("products");
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
