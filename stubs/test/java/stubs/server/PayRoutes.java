// Stand-in for the payment server (Lilith order ids, purchase confirm 328, out-of-app purchase
// report 327) and the purchase-report service (order callbacks; reached through the
// ".example" host names the hosts file maps to loopback). In memory: orders, used purchase tokens
// and, per app_uid, the paid orders made outside the app (e.g. a web shop, added with
// addCallbackOrder) that the client still has to report.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;

public final class PayRoutes {

    public static final String CREATE_ORDER = "/pay/google/order";
    public static final String REPORT = "/pay/google/report";
    public static final String CONFIRM = "/pay/google/confirm";
    public static final String CALLBACK_QUERY = "/ordercallback/query";
    public static final String CALLBACK_COMMIT = "/ordercallback/commit";

    /** Confirm/store status: 0 done, 1 unknown order, 2 purchase token already used, 3 bad purchase data. */
    static final int OK = 0, UNKNOWN_ORDER = 1, TOKEN_USED = 2, BAD_PURCHASE = 3;

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);
    /** order_id → {product_id, product_type, micro_price}. */
    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> USED_TOKENS = new ConcurrentHashMap<>();
    /** app_uid → paid orders the purchase-report service still holds for the client. */
    private static final Map<String, List<JSONObject>> CALLBACKS = new ConcurrentHashMap<>();

    private PayRoutes() {
    }

    public static void register(StubServer server) {
        server.route(CREATE_ORDER, PayRoutes::createOrder);
        server.route(CONFIRM, req -> settle(req, false));
        server.route(REPORT, req -> settle(req, true));
        server.route(CALLBACK_QUERY, PayRoutes::callbackQuery);
        server.route(CALLBACK_COMMIT, PayRoutes::callbackCommit);
    }

    /** Adds a paid order the purchase-report service holds for app_uid (as a web-shop order would). */
    public static void addCallbackOrder(String appUid, String orderId, double amount, String currency) throws Exception {
        CALLBACKS.computeIfAbsent(appUid, k -> Collections.synchronizedList(new ArrayList<>())).add(new JSONObject().put("order_id", orderId)
                .put("event_time", System.currentTimeMillis()).put("amount", amount).put("currency", currency));
    }

    private static MockResponse createOrder(StubServer.Req req) throws Exception {
        JSONObject body = req.json();
        String productId = body.optString("product_id", req.param("product_id", ""));
        if (productId.isEmpty()) {
            return StubServer.error(40001, "product_id missing");
        }
        String type = body.optString("product_type", "inapp");
        long microPrice = body.optLong("total_fee", 0);
        return StubServer.ok(new JSONObject().put("order_id", newOrder(productId, type, microPrice)).put("product_id", productId)
                .put("product_type", type).put("micro_price", microPrice));
    }

    private static String newOrder(String productId, String type, long microPrice) throws Exception {
        String orderId = "LL" + SEQ.incrementAndGet();
        ORDERS.put(orderId, new JSONObject().put("product_id", productId).put("product_type", type).put("micro_price", microPrice));
        return orderId;
    }

    /**
     * Confirm (328: entries carry the Lilith order_id) or report (327: out-of-app purchases, a new
     * order id is made). The product id is read from sign_data, the purchase JSON.
     */
    private static MockResponse settle(StubServer.Req req, boolean report) throws Exception {
        String data = req.param("data");
        if (data == null) {
            return StubServer.error(40001, "data missing");
        }
        JSONArray entries = new JSONArray(data);
        JSONArray answers = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject purchase;
            try {
                purchase = new JSONObject(entry.optString("sign_data"));
            } catch (Exception e) {
                purchase = new JSONObject();
            }
            String productId = purchase.optString("productId", entry.optString("product_id"));
            String token = purchase.optString("purchaseToken", purchase.optString("token"));
            String type = entry.optString("product_type", "inapp");
            String orderId = report ? newOrder(productId, type, entry.optLong("total_fee", 0)) : entry.optString("order_id");
            JSONObject order = ORDERS.get(orderId);
            int status;
            if (order == null) {
                status = UNKNOWN_ORDER;
            } else if (token.isEmpty() || productId.isEmpty() || !productId.equals(order.optString("product_id"))) {
                status = BAD_PURCHASE;
            } else if (USED_TOKENS.putIfAbsent(token, orderId) != null) {
                status = TOKEN_USED;
            } else {
                status = OK;
            }
            answers.put(new JSONObject().put("order_id", orderId).put("product_id", productId)
                    .put("product_type", order == null ? type : order.optString("product_type"))
                    .put("confirm_status", status).put("store_status", status)
                    .put("micro_price", order == null ? 0 : order.optLong("micro_price")));
        }
        return StubServer.ok(new JSONObject().put("orders", answers));
    }

    private static MockResponse callbackQuery(StubServer.Req req) throws Exception {
        if (req.param("app_uid", "").isEmpty() || req.param("app_token", "").isEmpty()) {
            return StubServer.error(40101, "app_uid/app_token missing");
        }
        List<JSONObject> orders = CALLBACKS.getOrDefault(req.param("app_uid"), new ArrayList<>());
        JSONArray array = new JSONArray();
        synchronized (orders) {
            for (JSONObject o : orders) {
                array.put(o);
            }
        }
        return StubServer.ok(new JSONObject().put("orders", array));
    }

    private static MockResponse callbackCommit(StubServer.Req req) throws Exception {
        JSONObject body = req.json();
        String appUid = body.optString("app_uid");
        if (appUid.isEmpty() || body.optString("app_token").isEmpty()) {
            return StubServer.error(40101, "app_uid/app_token missing");
        }
        JSONArray ids = body.optJSONArray("orders");
        List<JSONObject> orders = CALLBACKS.getOrDefault(appUid, new ArrayList<>());
        synchronized (orders) {
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = ids.optString(i);
                orders.removeIf(o -> id.equals(o.optString("order_id")));
            }
        }
        return StubServer.ok(null);
    }
}
