/*
 * Checks how HttpsEngine moves between the hosts listed under sdk_host_list when one of them
 * refuses connections. Each test sets a host list, fires a request on a new thread and takes the
 * listener's answer from a blocking queue. setUp re-initialises the SDK runtime, sets the engine's
 * private hostIndex back to 0 by reflection, and starts a StubServer whose echo route returns the
 * q parameter. tearDown stops the server and repeats that reset, because the index lasts for the
 * whole process. After the first answer, a short wait followed by an empty queue shows that a
 * request reported only once.
 */
package com.galnotra.sdk.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.common.constant.ServerConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpsEngineFailoverTest {
    private static final String PATH = "/test/core/echo";
    /** Loopback address nothing listens on: connections are refused at once. */
    private static final String DEAD_HOST = "https://127.0.0.7";

    private StubServer server;
    /**
     * Each listener callback adds one string here: "ok " plus the body, or "fail " plus the code.
     * Tests block on poll until the background request answers.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final HttpsEngine.HttpRequestListener listener = new HttpsEngine.HttpRequestListener() {
        @Override
        public void onSuccess(int responseCode, String message, Bundle extra) {
            results.add("ok " + message);
        }

        @Override
        public void onFail(int responseCode, Exception exception, Bundle extra) {
            results.add("fail " + responseCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        SDKRuntime.getInstance().init(RuntimeEnvironment.getApplication());
        resetHostIndex();
        server = StubServer.start();
        // The echo route lets a test see that the map value "a b&c" came back unchanged, space and
        // ampersand included.
        server.route(PATH, req -> StubServer.ok(new JSONObject().put("echo", req.param("q"))));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // the engine keeps its host index for the process: back to the one-host configuration
        // first, so requests still running cannot move it again, then to the first host
        SDKRuntime.getInstance().init(RuntimeEnvironment.getApplication());
        resetHostIndex();
    }

    /**
     * Writes 0 into the singleton's private hostIndex, so the next request starts at the first
     * listed host whatever an earlier request left there.
     */
    private static void resetHostIndex() throws Exception {
        Field f = HttpsEngine.class.getDeclaredField("hostIndex");
        f.setAccessible(true);
        f.setInt(HttpsEngine.getInstance(), 0);
    }

    private void useHosts(String hosts) throws Exception {
        SDKConfig.INSTANCE.getConfigParams().merge(new JSONObject("{\"sdk_host_list\":" + hosts + "}"));
    }

    private String post() throws InterruptedException {
        return answer(() -> HttpsEngine.getInstance().postHttpsRequestAsync(PATH,
                Collections.singletonMap("q", "a b&c"), listener));
    }

    /**
     * Runs the request on its own thread so this thread can wait on the queue for up to 30
     * seconds, failing with "no answer" on timeout. Only the first answer is taken, and any later
     * ones stay queued for the caller to check.
     */
    private String answer(Runnable request) throws InterruptedException {
        new Thread(request).start();
        String r = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no answer", r);
        return r;
    }

    @Test
    public void deadFirstHostFailsOverToTheNext() throws Exception {
        useHosts("[\"" + DEAD_HOST + "\",\"https://localhost\"]");
        String r = post();
        // substring(3) drops the three-character "ok " prefix, leaving the response body, whose
        // data.echo must equal the value that was sent.
        assertEquals("echo", "a b&c", new JSONObject(r.substring(3)).getJSONObject("data").getString("echo"));
        assertEquals("localhost", HttpsEngine.getInstance().getFinalHost());
        // The refused host never produces a server-side request, so the stub logs just one.
        assertEquals(1, server.requests(PATH).size());
        assertEquals("common parameters", "100001", server.requests(PATH).get(0).param("app_id"));
        // later requests start on the host that answered
        post();
        assertEquals(2, server.requests(PATH).size());
    }

    @Test
    public void everyHostDeadEndsInOneFailure() throws Exception {
        useHosts("[\"" + DEAD_HOST + "\",\"https://127.0.0.8\"]");
        // With both hosts refusing, the listener receives a single failure carrying code 30990001.
        assertEquals("fail 30990001", post());
        // The 300 ms pause gives any second callback time to arrive, and the empty queue
        // afterwards shows that none did.
        Thread.sleep(300);
        assertEquals(0, results.size());
    }

    @Test
    public void noRetryPostHearsAnErrorStatus() throws Exception {
        // The no-retry post goes to the engine's current final host and port. The stub has no
        // route for /test/core/none, and its 404 status reaches the listener as the fail code.
        assertEquals("fail 404", answer(() -> HttpsEngine.getInstance().postHttpsRequestAsyncNoRetry(
                HttpsEngine.getInstance().getFinalHost(), ServerConstants.getPort(), "/test/core/none", null, listener)));
    }

    @Test
    public void getThatRetriesHearsOnlyItsOutcome() throws Exception {
        useHosts("[\"" + DEAD_HOST + "\",\"https://localhost\"]");
        // Names the refused host directly. The listener still hears one success, and the check 300
        // ms later shows the failed attempt was never reported on its own.
        assertTrue(answer(() -> HttpsEngine.getInstance().getHttpsRequestAsync("127.0.0.7", ServerConstants.getPort(),
                PATH, null, null, listener, 1)).startsWith("ok "));
        Thread.sleep(300);
        assertEquals(0, results.size());
    }
}
