package sh.lilith.dgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.bugly.agent.GameAgent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import stubs.server.FacadeRoutes;
import stubs.server.StubServer;

/** Job 1: splash → game activity; open_app report, crash-report init, bundle version to Lua. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        Cocos2dxLuaJavaBridge.CALLS.clear();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void splashHandsOverAndGameReportsStart() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.splashimage));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DGameMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(DGameMainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setgBundleVersion", Cocos2dxLuaJavaBridge.CALLS.get(0)[0]);
        assertEquals("1.0.0", Cocos2dxLuaJavaBridge.CALLS.get(0)[1]);
        assertTrue(GameAgent.REPORTS.contains("initCrashReport YOUR_BUGLY_APP_ID debug=false"));

        JSONObject openApp = null;
        for (int i = 0; i < 100 && openApp == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            List<StubServer.Req> reports = server.requests(FacadeRoutes.REPORT_IMMEDIATE);
            for (StubServer.Req r : reports) {
                JSONObject content = new JSONObject(r.param("content"));
                if ("open_app".equals(content.optString("action_type"))) {
                    assertEquals("funnel", r.param("event"));
                    openApp = content;
                }
            }
        }
        assertNotNull("open_app not reported", openApp);
        assertEquals(1, openApp.getInt("version_code"));
        assertEquals("1.0.0", openApp.getString("version_name"));
    }
}
