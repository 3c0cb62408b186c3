// Stand-in for the customer-service (PSP) back end, the VIP red-point service and the SDK's web pages: their routes.
package stubs.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pages: VIP page, personal-information and third-party-sharing lists, a plain page for the
 * in-app browser. State is in memory: each device (uuid) gets one welcome message that stays
 * unread until it opens the service page; each VIP id gets one welcome gift bag that stays
 * unclaimed until it opens the VIP page.
 */
public final class UiwebRoutes {

    public static final String PSP_UNREAD = "/psp/unread";
    public static final String PSP_PAGE = "/psp/page";
    public static final String PSP_DEBUG_UNREAD = "/psp-test/unread";
    public static final String PSP_DEBUG_PAGE = "/psp-test/page";
    public static final String VIP_RED_POINT = "/public/v2/vip/red_point";
    public static final String VIP_PAGE = "/vip/index.html";
    public static final String PERSONAL_INFO_PAGE = "/pages/personal_info";
    public static final String THIRD_SHARE_PAGE = "/pages/third_share";
    public static final String PLAIN_PAGE = "/page";

    /** uuid -> unread customer-service messages. */
    private static final Map<String, Integer> UNREAD = new ConcurrentHashMap<>();
    /** vip_id -> unclaimed gift bags. */
    private static final Map<String, Integer> GIFTS = new ConcurrentHashMap<>();

    private UiwebRoutes() {
    }

    public static void register(StubServer server) {
        StubServer.Route unread = req -> {
            String uuid = req.param("uuid", "");
            if (uuid.isEmpty() || req.param("app_id", "").isEmpty()) {
                return StubServer.error(30001, "app_id and uuid required");
            }
            int count = UNREAD.computeIfAbsent(uuid, k -> 1);
            return StubServer.ok(new JSONObject().put("count", count));
        };
        StubServer.Route pspPage = req -> {
            String uuid = req.param("uuid", "");
            if (uuid.isEmpty()) {
                return StubServer.html("<html><body><p>Missing device id.</p></body></html>");
            }
            int count = UNREAD.getOrDefault(uuid, 0);
            UNREAD.put(uuid, 0);
            return StubServer.html("<html><body><h1>Customer Service</h1><p>app " + esc(req.param("app_id", ""))
                    + ", player " + esc(req.param("app_uid", "")) + ", " + count + " new message(s).</p>"
                    + "<p>Topic: " + esc(req.param("extra", "")) + "</p></body></html>");
        };
        server.route(PSP_UNREAD, unread);
        server.route(PSP_DEBUG_UNREAD, unread);
        server.route(PSP_PAGE, pspPage);
        server.route(PSP_DEBUG_PAGE, pspPage);

        server.route(VIP_RED_POINT, req -> {
            JSONObject body = req.json();
            String vipId = body.optString("vip_id", "");
            if (vipId.isEmpty() || body.optString("app_token", "").isEmpty()) {
                return StubServer.error(40101, "vip_id and app_token required");
            }
            int count = GIFTS.computeIfAbsent(vipId, k -> 1);
            return StubServer.ok(new JSONObject().put("count", count));
        });
        server.route(VIP_PAGE, req -> {
            String vipId = req.param("vip_id", "");
            int claimed = vipId.isEmpty() ? 0 : GIFTS.getOrDefault(vipId, 0);
            if (!vipId.isEmpty()) {
                GIFTS.put(vipId, 0);
            }
            return StubServer.html("<html><body><h1>VIP</h1><p>VIP id " + esc(vipId) + ": " + claimed
                    + " gift bag(s) claimed.</p></body></html>");
        });

        server.route(PERSONAL_INFO_PAGE, req -> StubServer.html("<html><body><h1>Personal information collected</h1>"
                + "<ul><li>Player id: " + esc(req.param("app_uid", "(not logged in)")) + "</li>"
                + "<li>App id: " + esc(req.param("app_id", "")) + "</li>"
                + "<li>Language: " + esc(req.param("lang", "")) + "</li></ul></body></html>"));
        server.route(THIRD_SHARE_PAGE, req -> StubServer.html("<html><body><h1>Third-party sharing</h1>"
                + "<p>App " + esc(req.param("app_id", "")) + " shares data with: Google Play services (sign-in, payment).</p>"
                + "</body></html>"));
        server.route(PLAIN_PAGE, req -> StubServer.html("<html><body><h1>" + esc(req.path) + "</h1></body></html>"));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
