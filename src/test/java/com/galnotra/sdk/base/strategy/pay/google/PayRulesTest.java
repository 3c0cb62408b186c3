/*
 * Checks GooglePayUtils helpers and the error code from QueryUnHandledPurchaseTask, on their own.
 * Product details come from a BillingClient built directly on the test application. The tests
 * expect it to return fixed data: an offer "monthcard-intro" for the month card, and "300 Gems" at
 * 4,990,000 micros with symbol "US$" for gems300. Each billing callback here arrives on the main
 * looper, so a helper idles that looper before reading results.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;
import com.galnotra.sdk.base.strategy.pay.google.billing.task.QueryUnHandledPurchaseTask;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** GooglePayUtils rules and the unfinished-purchase error code (plain Application: no SDK start-up traffic). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayRulesTest {

    /**
     * Builds a client whose purchases listener does nothing. When connect is true, it starts the
     * connection and idles the looper so setup finishes before the client is used. The last test
     * needs an unconnected client.
     */
    private static BillingClient client(boolean connect) {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((r, p) -> { }).build();
        if (connect) {
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        return client;
    }

    /**
     * Queries a single product and idles the looper so the callback fills out. out.get(0) throws
     * if no details come back.
     */
    private static ProductDetails details(String id, String type) {
        List<ProductDetails> out = new ArrayList<>();
        client(true).queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(
                Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(id)
                        .setProductType(type).build())).build(), (r, list) -> out.addAll(list));
        shadowOf(Looper.getMainLooper()).idle();
        return out.get(0);
    }

    @Test
    public void priceTagIsTheTextAroundTheNumber() {
        // The tag is the text around the number. "US$1,299.00" gives "US$", "1.99 €" gives " €"
        // with its leading space kept, and an empty price gives an empty tag.
        assertEquals("US$", GooglePayUtils.getPriceTag("US$1,299.00"));
        assertEquals(" €", GooglePayUtils.getPriceTag("1.99 €"));
        assertEquals("", GooglePayUtils.getPriceTag(""));
    }

    @Test
    public void googleCodesMapToSdkCodes() {
        assertEquals(10036114, GooglePayUtils.getGoogleErrorCode(BillingClient.BillingResponseCode.USER_CANCELED));
        assertEquals(10036120, GooglePayUtils.getGoogleErrorCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
        assertEquals(10036123, GooglePayUtils.getGoogleErrorCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
        // A successful Google code maps to 0, not to an error code.
        assertEquals(0, GooglePayUtils.getGoogleErrorCode(BillingClient.BillingResponseCode.OK));
    }

    @Test
    public void leastPricedOfferWins() {
        ProductDetails sub = details("com.farlightgames.dgame.monthcard", BillingClient.ProductType.SUBS);
        assertEquals("monthcard-intro", GooglePayUtils.getLeastPricedOfferToken(sub.getSubscriptionOfferDetails()));
        // With a null offer list the method returns an empty token instead of throwing.
        assertEquals("", GooglePayUtils.getLeastPricedOfferToken(null));
    }

    @Test
    public void detailListFillsGoodsOrKeepsTextsOnRequery() {
        ProductDetails gems = details(PayJobsTest.GEMS300, BillingClient.ProductType.INAPP);
        ArrayList<GoogleOrder> list = new ArrayList<>();
        GoogleOrder order = new GoogleOrder(PayJobsTest.GEMS300, "inapp", 1);
        // The first call fills the order's title and disposable goods from the details: micros
        // 4990000 and symbol "US$". It also adds the order to the list.
        GooglePayUtils.updateGoogleDetailList("inapp", 2, PayJobsTest.GEMS300, "inapp", order, gems, list);
        assertEquals(1, list.size());
        assertEquals("300 Gems", order.getTitle());
        assertEquals(4990000L, order.getDisposableGoods().getPriceAmountMicros());
        assertEquals("US$", order.getDisposableGoods().getSdkConvertSymbol());

        GoogleOrder requery = new GoogleOrder(PayJobsTest.GEMS300, "inapp", 1);
        // A second order for the same product is still added, so the list holds 2. Its title and
        // goods, however, stay unset.
        GooglePayUtils.updateGoogleDetailList("inapp", 3, PayJobsTest.GEMS300, "inapp", requery, gems, list);
        assertNull(requery.getTitle());
        assertNull(requery.getDisposableGoods());
        assertEquals(2, list.size());
    }

    @Test
    public void unfinishedQueryCodeIsZeroWhenEitherQuerySucceeds() throws Exception {
        // MIN_VALUE is the "not called yet" marker, because the expected answer is 0.
        int[] code = {Integer.MIN_VALUE};
        // A dynamic proxy implements the listener interface and records only the first argument of
        // onQueryPurchaseFinish. Every method returns null.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BaseBillingUpdateListener.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("onQueryPurchaseFinish")) {
                        code[0] = (Integer) args[0];
                    }
                    return null;
                });
        // not connected: the in-app query answers SERVICE_DISCONNECTED (-1), subscriptions are
        // unsupported and leave their code at 0
        new QueryUnHandledPurchaseTask(client(false),
                (BaseBillingUpdateListener) listener).run();
        testsupport.Jobs.waitFor("query finish", () -> code[0] != Integer.MIN_VALUE);
        // The in-app query gives -1 and the subscription query gives 0, and the reported code is
        // 0.
        assertEquals(0, code[0]);
    }
}
