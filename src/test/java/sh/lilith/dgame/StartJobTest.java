/*
 * Follows a cold start. The splash activity shows its image and starts DGameMainActivity only
 * after its delay, then finishes itself. Building the game activity from that intent sends the
 * bundle version to Lua as the first bridge call and initialises crash reporting. An open_app
 * funnel event with the app's version is then sent to the report endpoint. Robolectric's virtual
 * main-looper clock is advanced explicitly, so the test fixes the splash delay at more than 1900
 * ms and at most 2000 ms.
 */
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.FacadeRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** Splash → game activity; open_app report, crash-report init, bundle version to Lua. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Rule
    public final Jobs jobs = new Jobs();

    @Test
    public void splashHandsOverAndGameReportsStart() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.splashimage));
        // After 1900 ms nothing has started yet, and 100 ms more starts the game activity, which
        // places the delay in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DGameMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The activity is built from the intent the splash sent, so any extras it carries reach
        // the game as they would on a device.
        Robolectric.buildActivity(DGameMainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is the first bridge call since the rule cleared CALLS before the test.
        assertEquals("setgBundleVersion", Cocos2dxLuaJavaBridge.CALLS.get(0)[0]);
        assertEquals("1.0.0", Cocos2dxLuaJavaBridge.CALLS.get(0)[1]);
        assertTrue(GameAgent.REPORTS.contains("initCrashReport YOUR_BUGLY_APP_ID debug=false"));

        StubServer.Req[] found = new StubServer.Req[1];
        // The lambda stores the match in found[0] while it tests for it, so after the wait the
        // matching request is already at hand.
        Jobs.waitFor("open_app", () -> (found[0] = jobs.server.requests(FacadeRoutes.REPORT_IMMEDIATE).stream()
                .filter(r -> r.param("content").contains("\"open_app\"")).findFirst().orElse(null)) != null);
        assertEquals("funnel", found[0].param("event"));
        JSONObject openApp = new JSONObject(found[0].param("content"));
        assertEquals("open_app", openApp.getString("action_type"));
        // version_code 1 and version_name 1.0.0 in the event agree with the bundle version the
        // activity sent to Lua.
        assertEquals(1, openApp.getInt("version_code"));
        assertEquals("1.0.0", openApp.getString("version_name"));
    }
}
