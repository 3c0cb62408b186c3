// Stand-in for the config service, the report and client-log endpoints and the agreement page: their routes.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** The environment config is computed per env id. */
public final class FacadeRoutes {

    public static final String ENV_CONFIG = "/sdk/config/env";
    public static final String REPORT_EVENT = "/sdk/report/event";
    public static final String REPORT_IMMEDIATE = "/sdk/report/immediate";
    public static final String CLIENT_LOG = "/sdk/log/client";
    public static final String AGREEMENT_PAGE = "/pages/agreement";

    private FacadeRoutes() {
    }

    public static void register(StubServer server) {
        server.route(ENV_CONFIG, FacadeRoutes::envConfig);
        StubServer.Route accept = req -> req.param("event", req.param("type", "")).isEmpty()
                ? StubServer.error(40001, "event missing") : StubServer.ok(null);
        server.route(REPORT_EVENT, accept);
        server.route(REPORT_IMMEDIATE, accept);
        server.route(CLIENT_LOG, req -> StubServer.ok(null));
        server.route(AGREEMENT_PAGE, req -> StubServer.html("<html><body><h1>User Agreement</h1>"
                + "<p>Version " + req.param("version", "1") + "</p></body></html>"));
    }

    /**
     * The environment config of env_id: hosts, VIP URLs, login types (4 = Play Games), switches,
     * agreement. An env id ending in "_DEBUG" is a park-way (development) environment.
     */
    private static okhttp3.mockwebserver.MockResponse envConfig(StubServer.Req req) throws Exception {
        String envId = req.param("env_id", "");
        if (envId.isEmpty()) {
            return StubServer.error(20001, "env_id missing");
        }
        JSONObject data = new JSONObject()
                .put("env_id", envId)
                .put("sdk_host_list", new JSONArray().put("https://localhost"))
                .put("vip_api", "https://localhost")
                .put("vip_webview_url", "https://localhost/vip/index.html")
                .put("show_vip_entrance", true)
                .put("login_types", new JSONArray().put(4))
                .put("switches", new JSONObject().put("show_scan", true))
                .put("sls_log_level", 6)
                .put("park_way_env_state", envId.toUpperCase().endsWith("_DEBUG"))
                .put("agreement_id", "user_agreement")
                .put("agreement_version", 1)
                .put("agreement_url", "https://localhost" + AGREEMENT_PAGE);
        return StubServer.ok(data);
    }
}
