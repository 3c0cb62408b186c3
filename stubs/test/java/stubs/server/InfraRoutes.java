// Stand-in for the device-score service and the anti-addiction heartbeat: their routes.
package stubs.server;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InfraRoutes {

    public static final String DEVICE_SCORE = "/device_score/api/v1/android_score";
    public static final String HEART_BEAT = "/api/v1/compliance/heartbeat";

    /** Minutes of play a guest may have per day (Vietnam: 180, domestic: 60). */
    static final int GUEST_MINUTES_CN = 60;
    static final int GUEST_MINUTES_VIETNAM = 180;

    private InfraRoutes() {
    }

    public static void register(StubServer server) {
        server.route(DEVICE_SCORE, InfraRoutes::deviceScore);
        // One heartbeat is one minute of play; counted per app_uid for this server's life.
        Map<String, Integer> minutesPlayed = new ConcurrentHashMap<>();
        server.route(HEART_BEAT, req -> heartBeat(req, minutesPlayed));
    }

    /**
     * Rates the device from its GPU and SoC: score 0..100 and level low/mid/high. The request
     * must carry X-Request-ID.
     */
    private static okhttp3.mockwebserver.MockResponse deviceScore(StubServer.Req req) throws Exception {
        String requestId = req.headers.get("x-request-id");
        if (requestId == null || requestId.isEmpty()) {
            return StubServer.error(40001, "X-Request-ID missing");
        }
        JSONObject device = req.json();
        String gpu = device.optString("gpu_model").toLowerCase(Locale.ROOT);
        String soc = device.optString("soc_model").isEmpty() ? device.optString("board_platform")
                : device.optString("soc_model");
        int score = 40;
        if (gpu.matches(".*adreno.*7\\d\\d.*") || gpu.matches(".*mali-g7\\d.*") || gpu.contains("immortalis")) {
            score = 90;
        } else if (gpu.matches(".*adreno.*6\\d\\d.*") || gpu.matches(".*mali-g[5-6]\\d.*")) {
            score = 70;
        } else if (!gpu.isEmpty()) {
            score = 50;
        }
        String level = score >= 80 ? "high" : score >= 60 ? "mid" : "low";
        JSONObject data = new JSONObject()
                .put("request_id", requestId)
                .put("product_model", device.optString("product_model"))
                .put("soc_model", soc)
                .put("gpu_model", device.optString("gpu_model"))
                .put("score", score)
                .put("level", level);
        return StubServer.ok(data);
    }

    /** Counts the guest's play minutes; at the limit it answers guest_timeout and can_play false. */
    private static okhttp3.mockwebserver.MockResponse heartBeat(StubServer.Req req, Map<String, Integer> minutesPlayed)
            throws Exception {
        String uid = req.param("app_uid", "");
        if (uid.isEmpty() || req.param("app_token", "").isEmpty()) {
            return StubServer.error(113, "app token invalid");
        }
        int limit = "VIETNAM".equals(req.param("lang")) ? GUEST_MINUTES_VIETNAM : GUEST_MINUTES_CN;
        int minutes = minutesPlayed.merge(uid, 1, Integer::sum);
        boolean timeout = minutes > limit;
        JSONObject data = new JSONObject()
                .put("can_play", !timeout)
                .put("age_limit", 0)
                .put("online_minutes", minutes)
                .put("online_limit", timeout ? "guest_timeout" : "normal");
        return StubServer.ok(data);
    }
}
