package com.galnotra.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import stubs.server.FacadeRoutes;
import stubs.server.StubServer;

/** LLHReport.sendClientLog through ReporterCenter to the client-log endpoint. */
@RunWith(RobolectricTestRunner.class)
public class ClientLogTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void clientLogReachesServerWithSlsParams() throws Exception {
        HashMap<String, String> content = new HashMap<>();
        content.put("fps", "58");
        LLHReport.INSTANCE.sendClientLog("perf", content);
        LLHReport.INSTANCE.sendClientLog(" ", content);
        LLHReport.INSTANCE.sendClientLog("empty", new HashMap<>());
        List<StubServer.Req> logs = server.requests(FacadeRoutes.CLIENT_LOG);
        for (int i = 0; i < 250 && logs.isEmpty(); i++) {
            Thread.sleep(20);
            logs = server.requests(FacadeRoutes.CLIENT_LOG);
        }
        Thread.sleep(200);
        logs = server.requests(FacadeRoutes.CLIENT_LOG);
        assertEquals(1, logs.size());
        StubServer.Req log = logs.get(0);
        assertEquals("perf", log.param("type"));
        assertEquals("58", new JSONObject(log.param("content")).getString("fps"));
        assertEquals(LLHReport.INSTANCE.getSLSCommonParam().get("app_id"), log.param("app_id"));
        assertTrue(log.param("device_model").length() > 0);
    }
}
