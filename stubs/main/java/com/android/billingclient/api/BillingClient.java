// Stand-in for Google Play Billing Library (com.android.billingclient:billing 6.x), not served on Maven Central.
// Behaviour: connects at once; product details come from the catalog file billing-stub/catalog.json
// on the classpath; the device owns no purchases (queries find none, consume and acknowledge answer
// ITEM_NOT_OWNED); every billing flow ends unpaid (USER_CANCELED through the PurchasesUpdatedListener).
// Every listener call is posted to the main looper, as the real library does. The stand-in has no
// paid path; the constructor is protected so that a test may subclass it.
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

public class BillingClient {

    /**
     * The library's BillingResponseCode also defines SERVICE_TIMEOUT, SERVICE_UNAVAILABLE and
     * NETWORK_ERROR, which are missing here.
     */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final String CATALOG = "billing-stub/catalog.json";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    protected BillingClient(PurchasesUpdatedListener listener) {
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

        /**
         * Here this does nothing and build() never checks that it was called, whereas the
         * library's build() throws if pending purchases were not enabled.
         */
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
        // Only SUBSCRIPTIONS is reported as supported, and every other feature gets
        // FEATURE_NOT_SUPPORTED whatever the device, unlike the library, which answers from what
        // the Play Store supports.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult launch;
        if (!ready) {
            launch = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        } else if (params == null || params.getProductDetailsParamsList().isEmpty()) {
            launch = result(BillingResponseCode.DEVELOPER_ERROR, "Invalid billing flow params");
        } else {
            launch = result(BillingResponseCode.OK, "");
        }
        if (launch.getResponseCode() != BillingResponseCode.OK) {
            mainHandler.post(() -> listener.onPurchasesUpdated(launch, null));
            return launch;
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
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
        final BillingResult answer = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected")
                : result(BillingResponseCode.OK, "");
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(answer, new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult answer = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> responseListener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult answer = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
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
