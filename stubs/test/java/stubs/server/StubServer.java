// Stand-in for the SDK's back-end servers (config service, sign-in, payment, reports, VIP, device score, customer service, captcha pages).
package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS on 127.0.0.1:443 for "localhost" (plus every name
 * in the -Djdk.net.hosts.file), with a certificate made once per JVM (okhttp-tls) that the JVM
 * trusts through javax.net.ssl.trustStore, written at start. Plain and in memory; every answer is
 * computed from the request. Each area adds its routes in a class stubs.server.&lt;Area&gt;Routes with
 * {@code public static void register(StubServer server)}, called in {@link #start()}.
 */
public final class StubServer {

    private static final int PORT = 443;

    /** Answers one request; a thrown exception becomes HTTP 500. */
    public interface Route {
        MockResponse handle(Req req) throws Exception;
    }

    /** A received request: method, path (no query), parameters (query + form body), body. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Req(RecordedRequest r) {
            method = r.getMethod();
            String target = r.getPath() == null ? "/" : r.getPath();
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                parseForm(target.substring(q + 1), params);
            }
            for (String name : r.getHeaders().names()) {
                headers.put(name.toLowerCase(), r.getHeader(name));
            }
            body = r.getBody().readUtf8();
            String type = headers.get("content-type");
            boolean json = body.trim().startsWith("{") || (type != null && type.contains("json"));
            if (!json && body.contains("=")) {
                parseForm(body, params);
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        /** The body as a JSON object (empty when the body is not JSON). */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (params.isEmpty() ? " " + body : "");
        }

        private static void parseForm(String s, Map<String, String> out) {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int e = pair.indexOf('=');
                try {
                    String k = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
                    String v = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8");
                    out.put(k, v);
                } catch (Exception ignored) {
                    // not a form pair
                }
            }
        }
    }

    private static StubServer running;
    private static HeldCertificate certificate;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Req> requests = new ArrayList<>();

    private StubServer() {
    }

    /** Starts the stand-in (or returns the running one) with every area's routes. */
    public static synchronized StubServer start() throws Exception {
        if (running != null) {
            return running;
        }
        StubServer s = new StubServer();
        FacadeRoutes.register(s);
        AccountRoutes.register(s);
        PayRoutes.register(s);
        UiwebRoutes.register(s);
        InfraRoutes.register(s);
        HandshakeCertificates certs = new HandshakeCertificates.Builder()
                .heldCertificate(trustedCertificate()).build();
        s.server.useHttps(certs.sslSocketFactory(), false);
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest recorded) {
                return s.answer(recorded);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), PORT);
        running = s;
        return s;
    }

    /** The running stand-in, or null. */
    public static synchronized StubServer get() {
        return running;
    }

    public void shutdown() throws IOException {
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
        server.shutdown();
    }

    /** Adds (or replaces) the route for an exact path, e.g. "/sdk/config/env". */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Requests received so far on a path, oldest first. */
    public List<Req> requests(String path) {
        List<Req> out = new ArrayList<>();
        synchronized (requests) {
            for (Req r : requests) {
                if (r.path.equals(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private MockResponse answer(RecordedRequest recorded) {
        Req req = new Req(recorded);
        synchronized (requests) {
            requests.add(req);
        }
        System.out.println("[server] " + req);
        Route route = routes.get(req.path);
        if (route == null) {
            return new MockResponse().setResponseCode(404).setBody("no route for " + req.path);
        }
        try {
            return route.handle(req);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(t));
        }
    }

    // ---- answers in the SDK envelope {code, msg, data}; business errors are HTTP 200 with code != 0

    public static MockResponse ok(JSONObject data) {
        return envelope(0, "success", data);
    }

    public static MockResponse error(int code, String msg) {
        return envelope(code, msg, null);
    }

    public static MockResponse envelope(int code, String msg, JSONObject data) {
        try {
            JSONObject root = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) {
                root.put("data", data);
            }
            return json(root);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MockResponse json(JSONObject body) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    public static MockResponse html(String html) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    /**
     * One certificate per JVM (the default SSLContext caches the trust store once read), for
     * localhost, 127.0.0.1 and every name of the hosts file; written to a trust store that
     * javax.net.ssl.trustStore names.
     */
    static HeldCertificate trustedCertificate() throws Exception {
        if (certificate != null) {
            return certificate;
        }
        // kept in the system properties (JDK types), so test sandboxes with their own class loader
        // share it
        Object pair = System.getProperties().get("stubs.server.keyPair");
        Object x509 = System.getProperties().get("stubs.server.certificate");
        if (pair instanceof KeyPair && x509 instanceof X509Certificate) {
            certificate = new HeldCertificate((KeyPair) pair, (X509Certificate) x509);
            return certificate;
        }
        Set<String> names = new LinkedHashSet<>();
        names.add("localhost");
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null && new File(hostsFile).isFile()) {
            for (String line : Files.readAllLines(Paths.get(hostsFile), StandardCharsets.UTF_8)) {
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < parts.length; i++) {
                    names.add(parts[i]);
                }
            }
        }
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("127.0.0.1");
        for (String n : names) {
            builder.addSubjectAlternativeName(n);
        }
        HeldCertificate cert = builder.build();

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stub-server", cert.certificate());
        File file = File.createTempFile("stub-server-trust", ".p12");
        file.deleteOnExit();
        char[] password = "changeit".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.getProperties().put("stubs.server.keyPair", cert.keyPair());
        System.getProperties().put("stubs.server.certificate", cert.certificate());
        certificate = cert;
        return cert;
    }
}
