/*
 * Exercises BaseProtoHandler end to end against a local stub HTTP server. EchoHandler maps
 * protocol 91 to PATH and sends a "mode" parameter that picks the server's reply, and it records
 * each onReceive call in a queue. Each test sends requests and blocks on that queue. It then
 * checks the same outcome through the static proto-result listener and through an observer on the
 * internal observables. setUp registers the route before the handler is fetched, and tearDown
 * removes the observer and shuts the server down.
 */
package com.galnotra.sdk.base.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.observer.BaseObserver;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.common.constant.ErrorConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseProtoHandlerTest {
    /**
     * The protocol number the tests send; 99 has no mapping here and serves as the unknown
     * protocol.
     */
    private static final int PROTO = 91;
    private static final String PATH = "/test/core/proto";

    /** Sends protocol 91 to PATH and passes each result on to the observers, as handlers do. */
    public static class EchoHandler extends BaseProtoHandler {
        /**
         * Filled on whichever thread delivers the result, while the test thread waits on it with a
         * timeout.
         */
        final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        @Override
        protected String getPath(int protocol) {
            // Every other protocol falls back to the base mapping, which is how protocol 99 ends
            // in ERR_UNKNOWN_PROTOCOL in envelopeErrors.
            return protocol == PROTO ? PATH : super.getPath(protocol);
        }

        void send(int protocol, String mode) {
            Map<String, String> params = new HashMap<>();
            params.put("mode", mode);
            // The mode value travels as a request parameter and comes back in requestAttrs, which
            // the success test checks.
            sendHttpsRequest(protocol, params, null);
        }

        @Override
        protected void onReceive(int protocol, Map<String, String> requestAttrs, Bundle bundleAttrs,
                                 boolean bSuccess, int errCode, JSONObject bodyObj) {
            received.add(new Object[]{bSuccess, errCode, bodyObj, requestAttrs});
            // Forwarding to observers here is what lets the tests see results through the observer
            // path too.
            notifyObservers(protocol, bSuccess, errCode, requestAttrs, bodyObj);
        }
    }

    private StubServer server;
    private EchoHandler handler;
    /** Listeners stay for the process: one, added once. */
    private static final LinkedBlockingQueue<Integer> listenerCodes = new LinkedBlockingQueue<>();
    /**
     * Static and never removed, so listenerCodes is cleared in setUp to keep codes from earlier
     * tests out of this one.
     */
    private static final BaseProtoHandler.ProtoResultListener listener =
            (cmd, req, extra, ok, code, data, result) -> listenerCodes.add(code);
    private final LinkedBlockingQueue<Object[]> observed = new LinkedBlockingQueue<>();
    private final BaseObserver observer = new BaseObserver() {
        @Override
        protected void onUpdate(int cmd, Object... args) {
            // Only protocol 91 is kept, so other traffic on the internal observables does not
            // reach the queue.
            if (cmd == PROTO) {
                observed.add(args);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        SDKRuntime.getInstance().init(RuntimeEnvironment.getApplication());
        server = StubServer.start();
        server.route(PATH, req -> {
            // A missing or unknown mode, such as "down", falls to the default branch and gets a
            // bare 503.
            switch (req.param("mode", "")) {
                case "ok":
                    return StubServer.ok(new JSONObject().put("v", 1));
                case "token":
                    return StubServer.error(ErrorConstants.ERR_TOKEN_INVALID, "token invalid");
                case "text":
                    return StubServer.html("<html>maintenance</html>");
                default:
                    return new MockResponse().setResponseCode(503);
            }
        });
        handler = HandlerFactory.get(EchoHandler.class);
        listenerCodes.clear();
        BaseProtoHandler.addProtoResultListener(listener);
        Observables.getInternal().addObserver(observer);
    }

    @After
    public void tearDown() throws Exception {
        Observables.getInternal().deleteObserver(observer);
        server.shutdown();
    }

    private Object[] result() throws InterruptedException {
        // The 30-second wait bounds a hung request; a null poll means nothing arrived and fails
        // with "no result".
        Object[] r = handler.received.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", r);
        return r;
    }

    @Test
    public void successHandsOnDataAndNotifiesObservers() throws Exception {
        handler.send(PROTO, "ok");
        Object[] r = result();
        assertEquals(true, r[0]);
        assertEquals(0, r[1]);
        assertEquals(1, ((JSONObject) r[2]).getInt("v"));
        assertEquals("ok", ((Map<?, ?>) r[3]).get("mode"));
        // The global listener sees code 0 for the successful call.
        assertEquals(Integer.valueOf(0), listenerCodes.poll(5, TimeUnit.SECONDS));
        Object[] args = observed.poll(5, TimeUnit.SECONDS);
        assertNotNull(args);
        // args[0] is the success flag exactly as passed to notifyObservers.
        assertEquals(true, args[0]);
    }

    @Test
    public void businessErrorReachesTokenListeners() throws Exception {
        handler.send(PROTO, "token");
        Object[] r = result();
        assertEquals(false, r[0]);
        assertEquals(ErrorConstants.ERR_TOKEN_INVALID, r[1]);
        Integer code = listenerCodes.poll(5, TimeUnit.SECONDS);
        // Checked with isTokenInvalidError rather than equality, so any code in that group passes.
        assertTrue(ErrorConstants.isTokenInvalidError(code));
    }

    /** A body that is not JSON, an HTTP error status and an unknown protocol (never sent) fail. */
    @Test
    public void envelopeErrors() throws Exception {
        handler.send(PROTO, "text");
        Object[] r = result();
        assertFalse((Boolean) r[0]);
        // A body that is not JSON gives ERR_BAD_RESPONSE and a null body object.
        assertEquals(ErrorConstants.ERR_BAD_RESPONSE, r[1]);
        assertNull(r[2]);
        handler.send(PROTO, "down");
        // An HTTP error status comes back as errCode itself, here 503.
        assertEquals(503, result()[1]);
        // Counting requests before and after sending protocol 99 proves that request never reached
        // the server.
        int sent = server.requests(PATH).size();
        handler.send(99, "ok");
        assertEquals(ErrorConstants.ERR_UNKNOWN_PROTOCOL, result()[1]);
        assertEquals(sent, server.requests(PATH).size());
    }
}
