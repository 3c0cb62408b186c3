/*
 * Calls DeviceScoreManager.getDeviceScoreAsync and checks both the result and how many
 * DEVICE_SCORE requests reach the test server. The first request without force goes to the server,
 * a second is served from the cache, and force=true fetches again. With the server shut down and
 * force set, the result is a CallResult.Error.
 */
package com.galnotra.sdk.gamekit.devicescore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Jobs.waitFor;

import com.galnotra.sdk.core.async.CallResult;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.InfraRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** DeviceScoreManager against the server stand-in: fetched once, then served from the cache. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScoreTest {
    @Rule
    public final Jobs jobs = new Jobs();

    private CallResult<?, ?> score(boolean force) throws InterruptedException {
        CallResult<?, ?>[] result = {null};
        DeviceScoreManager.INSTANCE.getDeviceScoreAsync(force, r -> result[0] = r);
        // waitFor pumps the main looper for up to 10 s, so a callback posted there still arrives.
        waitFor("device score", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void fetchedThenCachedThenRefreshed() throws Exception {
        CallResult<?, ?> first = score(false);
        assertTrue(String.valueOf(first), first instanceof CallResult.Success);
        JSONObject data = (JSONObject) ((CallResult.Success<?>) first).getValue();
        assertEquals("low", data.getString("level"));
        StubServer.Req req = jobs.server.requests(InfraRoutes.DEVICE_SCORE).get(0);
        // The request_id in the returned data is the one the client sent in the x-request-id
        // header.
        assertEquals(data.getString("request_id"), req.headers.get("x-request-id"));
        assertEquals(SystemProps.getProductModel(), req.json().getString("product_model"));

        CallResult<?, ?> cached = score(false);
        assertEquals(data.toString(), ((CallResult.Success<?>) cached).getValue().toString());
        // The count is still 1, which shows the second, unforced call did not go to the server.
        assertEquals(1, jobs.server.requests(InfraRoutes.DEVICE_SCORE).size());

        assertTrue(score(true) instanceof CallResult.Success);
        assertEquals(2, jobs.server.requests(InfraRoutes.DEVICE_SCORE).size());
    }

    @Test
    public void serverDownIsAnError() throws Exception {
        jobs.server.shutdown();
        // Passing force=true bypasses any cached score, so the call has to reach the stopped
        // server and fail.
        CallResult<?, ?> result = score(true);
        assertTrue(String.valueOf(result), result instanceof CallResult.Error);
    }
}
