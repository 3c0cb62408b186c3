/*
 * Sends networkDiagnosis_test requests through the game's platform object, exactly as Lua does,
 * and reads the Lua chunk that comes back through Cocos2dxLuaJavaBridge.CALLS. setUp starts the
 * game, initialises the diagnosis and sets the device id. test() clears earlier calls, sends one
 * probe and polls for the LLHNetworkDiagnosis_<type> call, which it parses with CHUNK. Each test
 * then checks errCode, and for tcpPing also the statistics, against loopback targets or names that
 * cannot resolve.
 */
package com.galnotra.sdk.llhdiagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.sdk.DTPlatform;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.Jobs;

/** Lua's networkDiagnosis_* calls: each probe against a loopback target, answered to Lua. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosisTest {
    /**
     * Groups: 1 trace_id, 2 deviceId, 3 errCode (empty on success), 4 errMsg, 5 the raw contents
     * of extInfo.
     */
    private static final Pattern CHUNK = Pattern.compile(
            "return \\{trace_id=\"([^\"]*)\",deviceId=\"([^\"]*)\",errCode=\"([^\"]*)\",errMsg=\"([^\"]*)\", extInfo=\\{(.*)}}");
    @Rule
    public final Jobs jobs = new Jobs();
    private DTPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = jobs.startGame(null);
        platform.doExtra("initLLHNetworkDiagnosis", "{\"project\":\"p\",\"uid\":\"42\",\"channel\":\"gp\"}");
        // This id is what test() expects as deviceId, and what pingReachesLoopback reads back
        // through getParam.
        platform.doExtra("networkDiagnosis_setUtdid", "device-1");
    }

    /** Runs networkDiagnosis_test and returns the Lua chunk's fields. */
    private Matcher test(String type, String target, int port) throws Exception {
        // Clearing first means a call left over from an earlier probe of the same type cannot be
        // taken as this probe's answer.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        platform.doExtra("networkDiagnosis_test",
                "{\"type\":\"" + type + "\",\"value1\":\"" + target + "\",\"value2\":" + port + "}");
        String fn = "LLHNetworkDiagnosis_" + type;
        // Up to 1500 rounds of 20 ms, about 30 s, leave time for the slower probes such as ping
        // and mtr.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // CALLS is locked while it is iterated, in the same way Jobs.lua locks it.
            synchronized (Cocos2dxLuaJavaBridge.CALLS) {
                for (String[] c : Cocos2dxLuaJavaBridge.CALLS) {
                    if (c[0].equals(fn)) {
                        Matcher m = CHUNK.matcher(c[1]);
                        assertTrue(c[1], m.matches());
                        assertEquals("device-1", m.group(2));
                        assertTrue(m.group(1).length() > 0);
                        return m;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + fn + " reached Lua");
    }

    @Test
    public void httpGetsThePage() throws Exception {
        assertEquals("", test("http", "https://localhost/pages/agreement", 0).group(3));
        // A missing page comes back as errCode 404, while a page that exists gives an empty
        // errCode.
        assertEquals("404", test("http", "https://localhost/nothing", 0).group(3));
    }

    @Test
    public void httpErrorWithQuotesStaysOneLuaString() throws Exception {
        // "8o8" is not a number, so the URL cannot be used and the probe fails. The regex then
        // requires every field to be a double-quoted string whose quotes, backslashes and newlines
        // are backslash-escaped, followed by an empty extInfo, so the error text cannot break the
        // Lua string.
        platform.doExtra("networkDiagnosis_test", "{\"type\":\"http\",\"value1\":\"localhost:8o8\"}");
        Jobs.waitFor("LLHNetworkDiagnosis_http", () -> Jobs.lua("LLHNetworkDiagnosis_http") != null);
        String chunk = Jobs.lua("LLHNetworkDiagnosis_http");
        assertTrue(chunk, chunk.contains("8o8") && chunk.matches(
                "return \\{(\\w+=\"([^\"\\\\\n]|\\\\.)*\",\\s*)+extInfo=\\{}}"));
    }

    @Test
    public void dnsResolvesLocalhost() throws Exception {
        assertEquals("", test("dns", "localhost", 0).group(3));
        // A name under .invalid never resolves, and the failed lookup gives errCode -2.
        assertEquals("-2", test("dns", "no-such-host.invalid", 0).group(3));
    }

    @Test
    public void tcpPingMeasuresConnectsAndLossMarksMinus101() throws Exception {
        int closedPort;
        // Port 0 makes the OS pick a free port. While the listener is open, connects succeed and
        // loss is 0.00.
        try (ServerSocket listener = new ServerSocket(0)) {
            closedPort = listener.getLocalPort();
            Matcher m = test("tcpPing", "127.0.0.1", closedPort);
            assertEquals("", m.group(3));
            assertTrue(m.group(5), m.group(5).startsWith("loss=0.00,min="));
        }
        // The try block has closed the listener, so the same port now refuses connections. That
        // gives -101, and errMsg holds the all-zero statistics with loss 1.00.
        Matcher m = test("tcpPing", "127.0.0.1", closedPort);
        assertEquals("-101", m.group(3));
        assertEquals("loss=1.00,min=0.00,max=0.00,avg=0.00,stddev=0.00", m.group(4));
    }

    @Test
    public void pingReachesLoopback() throws Exception {
        assertEquals("", test("ping", "127.0.0.1", 0).group(3));
        assertEquals("device-1", platform.getParam("networkDiagnosis_Utdid"));
    }

    @Test
    public void mtrWithoutHopsMarksMinus1() throws Exception {
        boolean hasPing = false;
        // The PATH is searched for an executable ping, because the expected mtr result depends on
        // whether one exists.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            hasPing |= new File(dir, "ping").canExecute();
        }
        // With a ping binary loopback is one hop; without one there are no hops and LP marks -1.
        assertEquals(hasPing ? "" : "-1", test("mtr", "127.0.0.1", 0).group(3));
    }
}
