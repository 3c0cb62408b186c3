// Part of the server stand-in (test scope): makes the JVM trust the stand-in's certificate before the
// first test, since the JVM's default SSLContext keeps the trust store it reads first.
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class TrustListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.trustedCertificate();
    }
}
