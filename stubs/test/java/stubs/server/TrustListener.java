// Stand-in for the SDK's back-end servers, the part (test scope) that makes the JVM trust the
// stand-in's certificate before the first test, since the JVM's default SSLContext keeps the
// trust store it reads first.
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class TrustListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.trustedCertificate();
    }
}
