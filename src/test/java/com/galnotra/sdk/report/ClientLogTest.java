/*
 * Sends client logs through LLHReport.sendClientLog and checks what reaches the CLIENT_LOG route
 * of the test server. logs() leaves out the SDK's own sdk_log entries so that only the game's logs
 * are counted. Of three sends, only the one with a real type and non-empty content is expected to
 * arrive, carrying the shared SLS parameters.
 */
package com.galnotra.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Jobs.waitFor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import stubs.server.FacadeRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** LLHReport.sendClientLog through ReporterCenter to the client-log endpoint. */
@RunWith(RobolectricTestRunner.class)
public class ClientLogTest {
    @Rule
    public final Jobs jobs = new Jobs();

    /** Client logs received, leaving out the SDK's own trace logs (type sdk_log). */
    private List<StubServer.Req> logs() {
        return jobs.server.requests(FacadeRoutes.CLIENT_LOG).stream()
                .filter(r -> !"sdk_log".equals(r.param("type"))).collect(Collectors.toList());
    }

    @Test
    public void clientLogReachesServerWithSlsParams() throws Exception {
        HashMap<String, String> content = new HashMap<>();
        content.put("fps", "58");
        LLHReport.INSTANCE.sendClientLog("perf", content);
        // A blank type and an empty content map are both expected to be dropped, since only the
        // "perf" log is counted below.
        LLHReport.INSTANCE.sendClientLog(" ", content);
        LLHReport.INSTANCE.sendClientLog("empty", new HashMap<>());
        waitFor("client log", () -> !logs().isEmpty());
        // The extra 200 ms after the first arrival gives a wrongly sent second log time to reach
        // the server before the count is checked.
        Thread.sleep(200);
        List<StubServer.Req> logs = logs();
        assertEquals(1, logs.size());
        StubServer.Req log = logs.get(0);
        assertEquals("perf", log.param("type"));
        assertEquals("58", new JSONObject(log.param("content")).getString("fps"));
        // app_id must match the value in LLHReport's common SLS parameters, which shows those
        // parameters are added to each log.
        assertEquals(LLHReport.INSTANCE.getSLSCommonParam().get("app_id"), log.param("app_id"));
        assertTrue(log.param("device_model").length() > 0);
    }
}
