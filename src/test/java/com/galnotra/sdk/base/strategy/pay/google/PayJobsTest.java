/*
 * Runs Google Play purchases the way the game does, through DTPlatform.purchase and doExtra,
 * against the Jobs StubServer with its pay and facade routes. It checks three things: what the SDK
 * observer receives, which requests the server logs, and which values reach Lua. setUp starts the
 * game, initialises the SDK, logs in user 1001 with open id open-1001, and registers an observer
 * that records every onPayFinish. By default the app's billing client ends each flow unpaid. A
 * test that needs a paid or owned purchase puts a PaidStore in its place. The platform's private
 * inPaying flag, read by reflection, is the pay lock that a second purchase runs into.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Jobs.field;
import static testsupport.Jobs.lua;
import static testsupport.Jobs.waitFor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.base.strategy.pay.google.billing.BillingManager;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.report.purchase.PurchaseReportManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.LilithPlatform;
import org.cocos2dx.sdk.DTPlatform;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.FacadeRoutes;
import stubs.server.PayRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** Purchase, product prices, missed purchases and purchase reports, driven as the game drives them. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * PayRulesTest uses these product ids too, so they are package-visible.
     */
    static final String GEMS60 = "com.farlightgames.dgame.gems60";
    static final String GEMS300 = "com.farlightgames.dgame.gems300";

    @Rule
    public final Jobs jobs = new Jobs();
    private DTPlatform platform;
    /**
     * Each entry is {success, errorCode, price, itemId, payType}, in that order; the assertions
     * read it by index.
     */
    private final List<Object[]> payResults = new ArrayList<>();
    private final SDKObserver observer = new SDKObserver() {
        @Override
        public void onPayFinish(boolean success, int errorCode, int price, String itemId, PayType payType) {
            payResults.add(new Object[]{success, errorCode, price, itemId, payType});
        }
    };

    @Before
    public void setUp() throws Exception {
        platform = jobs.startGame(null);
        jobs.initSdk();
        User user = new User(1001L, "token-1001", LoginType.TYPE_LILITH_LOGIN);
        user.userInfo.setOpen_id("open-1001");
        UserManager.getInstance().setCurrentUser(user);
        LilithSDK.getInstance().addSDKObserver(observer);
    }

    @After
    public void tearDown() throws Exception {
        field(BillingManager.class, "mBillingClient").set(null, null); // the app builds its stand-in client again
        // Without this, the observer stays registered, and a later test's pay results would also
        // land in this instance's list.
        Observables.getPublic().deleteObserver(observer);
    }

    /**
     * The private inPaying flag of LilithPlatform, read on this platform instance.
     */
    private boolean paying() throws Exception {
        return (Boolean) field(LilithPlatform.class, "inPaying").get(platform);
    }

    /** Test-only Play Store in place of the app's client: owns {@code owned} until consumed; holds the first flow. */
    static final class PaidStore extends BillingClient {
        static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        static final BillingResult NOT_OWNED =
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_NOT_OWNED).build();
        /**
         * Answers are posted to the main looper, not called inside the billing call, so listeners
         * run asynchronously as they would with the real store.
         */
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * A copy-on-write list, so a query can copy it while the test thread adds purchases or a
         * consume removes them.
         */
        final List<Purchase> owned = new CopyOnWriteArrayList<>();
        BillingFlowParams launched;

        /**
         * After the app's BillingManager is passed in as the listener, the constructor writes this
         * store into BillingManager's static mBillingClient, so the app's later billing calls
         * reach it.
         */
        PaidStore() throws Exception {
            super(GooglePayManager.getInstance().getBillingManager()); // the listener the app gives its client
            field(BillingManager.class, "mBillingClient").set(null, this);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (launched != null) {
                return super.launchBillingFlow(activity, params); // later flows end unpaid, as the stand-in's do
            }
            launched = params; // held open: the test answers it through the app's listener
            return OK;
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Only in-app queries see the owned purchases, and they get a snapshot, so a later
            // consume does not change a list already handed out. Subscription queries get an empty
            // list.
            List<Purchase> found = ProductType.INAPP.equals(params.getProductType()) ? List.copyOf(owned) : List.of();
            MAIN.post(() -> listener.onQueryPurchasesResponse(OK, found));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // removeIf is true only if a purchase with that token was owned, so consuming the same
            // token a second time answers NOT_OWNED.
            boolean had = owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
            MAIN.post(() -> listener.onConsumeResponse(had ? OK : NOT_OWNED, params.getPurchaseToken()));
        }
    }

    /**
     * Builds the game's order JSON with cost 99 and role id role7. A body without the serverid,
     * id, item and park_env keys starts nothing.
     */
    private static String purchaseJson(String pid) {
        return "{\"itemName\":\"Gems\",\"cost\":99,\"serverid\":\"s1\",\"id\":\"role7\",\"item\":\"3\","
                + "\"park_env\":\"prod\",\"pid\":\"" + pid + "\"}";
    }

    @Test
    public void purchaseEndsUnpaidAndReleasesPayLock() throws Exception {
        platform.purchase(purchaseJson(GEMS60));
        // The lock is already set when purchase returns, before any pay result arrives.
        assertTrue(paying());
        waitFor("pay result", () -> !payResults.isEmpty());
        assertEquals(false, payResults.get(0)[0]);
        // 10036114 is the SDK code that GooglePayUtils maps from USER_CANCELED.
        assertEquals(10036114, payResults.get(0)[1]);
        assertEquals(GEMS60, payResults.get(0)[3]);
        assertFalse(paying());
        StubServer.Req order = jobs.server.requests(PayRoutes.CREATE_ORDER).get(0);
        JSONObject body = order.json();
        assertEquals(GEMS60, body.getString("product_id"));
        // total_fee is in micros: a cost of 99 becomes 99 × 10,000 = 990000.
        assertEquals(990000L, body.getLong("total_fee"));
        // context arrives as a JSON string inside the body and is parsed again; its role_id comes
        // from the order's "id" key.
        assertEquals("role7", new JSONObject(body.getString("context")).getString("role_id"));
        assertEquals(null, lua("purchaseDone"));
    }

    @Test
    public void secondPurchaseWhilePayingIsRefused() throws Exception {
        platform.purchase(purchaseJson(GEMS60));
        platform.purchase(purchaseJson(GEMS300));
        // The second purchase is refused by a toast while the lock is set, so only the first
        // purchase creates an order and produces a result.
        assertEquals("The previous order was not completed!", ShadowToast.getTextOfLatestToast());
        waitFor("pay result", () -> !payResults.isEmpty());
        assertEquals(1, payResults.size());
        assertEquals(1, jobs.server.requests(PayRoutes.CREATE_ORDER).size());
    }

    @Test
    public void purchaseMissingKeyStartsNothing() throws Exception {
        platform.purchase("{\"itemName\":\"Gems\",\"cost\":99,\"pid\":\"" + GEMS60 + "\"}");
        // The sleep and the looper idle give any background or posted work time to run before the
        // test checks that nothing started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paying());
        assertTrue(payResults.isEmpty());
        assertTrue(jobs.server.requests(PayRoutes.CREATE_ORDER).isEmpty());
    }

    @Test
    public void paidPurchaseIsConfirmedConsumedAndReported() throws Exception {
        // Must be created before purchase, so the app's flow goes to this store and is held open.
        PaidStore store = new PaidStore();
        platform.purchase(purchaseJson(GEMS60));
        waitFor("billing flow", () -> store.launched != null);
        store.owned.add(new Purchase(new JSONObject().put("orderId", "GPA.1").put("packageName", "pkg")
                .put("productId", GEMS60).put("purchaseTime", 1L).put("purchaseState", 0)
                .put("purchaseToken", "tok-" + store.launched.getObfuscatedProfileId()).put("acknowledged", false)
                .put("obfuscatedAccountId", store.launched.getObfuscatedAccountId())
                .put("obfuscatedProfileId", store.launched.getObfuscatedProfileId()).toString(), "sig"));
        // the test pays: the app's own listener (its BillingManager) hears of the purchase
        GooglePayManager.getInstance().getBillingManager().onPurchasesUpdated(PaidStore.OK, List.copyOf(store.owned));
        waitFor("pay result", () -> !payResults.isEmpty());
        assertEquals(true, payResults.get(0)[0]);
        // The reported price 99 equals the order's cost.
        assertEquals(99, payResults.get(0)[2]);
        waitFor("purchaseDone", () -> lua("purchaseDone") != null);
        waitFor("revenue report", () -> jobs.server.requests(FacadeRoutes.REPORT_EVENT).stream()
                .anyMatch(r -> "Purchase".equals(r.param("event")) && "USD".equals(r.param("currency"))));
        JSONArray confirmed = new JSONArray(jobs.server.requests(PayRoutes.CONFIRM).get(0).param("data"));
        // order_id is the SDK's own order id starting with "LL", not the store's "GPA.1".
        assertTrue(confirmed.getJSONObject(0).getString("order_id").startsWith("LL"));
        assertEquals("open-1001", new JSONObject(confirmed.getJSONObject(0).getString("sign_data"))
                .getString("obfuscatedAccountId"));
        assertFalse(paying());
        assertTrue(store.owned.isEmpty()); // consumed
    }

    @Test
    public void querySkuItemsSendsPricesAndCurrencyOrTheFailureToLua() throws Exception {
        platform.doExtra("querySkuItems", "{\"itemIDs\":[\"" + GEMS60 + "\",\"" + GEMS300 + "\"]}");
        waitFor("SkuItemDetails", () -> lua("SkuItemDetails") != null);
        JSONObject details = new JSONObject(lua("SkuItemDetails"));
        assertTrue(details.getBoolean("success"));
        JSONArray goods = details.getJSONArray("goods");
        assertEquals(2, goods.length());
        for (int i = 0; i < 2; i++) {
            JSONObject g = goods.getJSONObject(i);
            // Goods may arrive in either order, so each expected price is chosen by productId: 99
            // cents for gems60, 499 for gems300.
            assertEquals(g.getString("productId").equals(GEMS60) ? 99 : 499, g.getInt("priceCent"));
        }
        assertEquals("USD", lua("SetCurrencyFromSDK"));

        // Clearing the recorded bridge calls keeps the first query's SkuItemDetails from
        // satisfying the wait below at once.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        platform.doExtra("querySkuItems", "{\"itemIDs\":[\"no.such.item\"]}");
        waitFor("SkuItemDetails", () -> lua("SkuItemDetails") != null);
        JSONObject failed = new JSONObject(lua("SkuItemDetails"));
        assertFalse(failed.getBoolean("success"));
        // 10036120 is the code mapped from ITEM_UNAVAILABLE, and no currency is sent to Lua on
        // failure.
        assertEquals(10036120, failed.getInt("errCode"));
        assertEquals(null, lua("SetCurrencyFromSDK"));
    }

    @Test
    public void missedOutOfAppPurchaseIsReportedConsumedAndDelivered() throws Exception {
        // The store owns a purchase that no flow in this test started. Restarting
        // PurchaseReportManager makes the SDK find it, report it, consume it and deliver it.
        new PaidStore().owned.add(new Purchase(new JSONObject().put("orderId", "GPA.9")
                .put("productId", GEMS300).put("purchaseState", 0).put("purchaseToken", "promo-token")
                .put("acknowledged", false).toString(), "sig"));
        PurchaseReportManager.restart();
        waitFor("pay result", () -> !payResults.isEmpty());
        assertEquals(true, payResults.get(0)[0]);
        assertEquals(GEMS300, payResults.get(0)[3]);
        JSONObject reported = new JSONArray(jobs.server.requests(PayRoutes.REPORT).get(0).param("data")).getJSONObject(0);
        assertEquals(GEMS300, reported.getString("product_id"));
        // gems300 costs 4.99, so its total_fee is 4,990,000 micros, the same figure as its
        // priceAmountMicros in PayRulesTest.
        assertEquals(4990000L, reported.getLong("total_fee"));
        // delivered once: a second query finds nothing left to deliver
        payResults.clear();
        // Queries for unfinished purchases again; the sleep and the idle give that query time to
        // answer.
        GooglePayManager.getInstance().resumeUnfinished();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payResults.isEmpty());
    }

    @Test
    public void serverOrdersAreReportedAsRevenueAndCommitted() throws Exception {
        // Registers a server-side order for user 1001 with token WEB-7 at 4.99 USD. The restart
        // then queries it with the user's app token, reports it as a Purchase event, and commits
        // it as the one-element list ["WEB-7"].
        PayRoutes.addCallbackOrder("1001", "WEB-7", 4.99, "USD");
        PurchaseReportManager.restart();
        waitFor("commit", () -> !jobs.server.requests(PayRoutes.CALLBACK_COMMIT).isEmpty());
        assertEquals("token-1001", jobs.server.requests(PayRoutes.CALLBACK_QUERY).get(0).param("app_token"));
        assertTrue(jobs.server.requests(FacadeRoutes.REPORT_EVENT).stream()
                .anyMatch(r -> "Purchase".equals(r.param("event")) && "WEB-7".equals(r.param("token"))));
        assertEquals("[\"WEB-7\"]", jobs.server.requests(PayRoutes.CALLBACK_COMMIT).get(0).json()
                .getJSONArray("orders").toString());
    }
}
