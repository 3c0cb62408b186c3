/*
 * Drives ComplianceService.triggerHeartBeat with a logged-in user and records two outcomes in one
 * list: the HeartBeatManager callback ("result …" or "error") and command 13 on the public
 * observable. setUp clears the manager's 500 ms throttle through reflection, registers both
 * listeners and sets user 1001. tearDown undoes all of this and puts the area back to abroad,
 * because the manager, the observables and the config are shared singletons. triggerAndWait pumps
 * the main looper until two events arrive, and the tests then inspect the events and the
 * HEART_BEAT requests the test server received.
 */
package com.galnotra.sdk.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.observer.BaseObserver;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.base.spi.ServiceManager;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.compliance.abuse.HeartBeatCallback;
import com.galnotra.sdk.compliance.abuse.HeartBeatManager;
import com.galnotra.sdk.compliance.abuse.HeartBeatType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.InfraRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** The anti-addiction heartbeat: off abroad, on for Vietnam (and domestic) builds. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    /**
     * The rule starts a fresh server for each test and shuts it down afterwards; its requests are
     * read through jobs.server.
     */
    @Rule
    public final Jobs jobs = new Jobs();
    /**
     * A copy-on-write list allows callbacks to append while the test thread polls events.size()
     * and later compares the whole list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BaseObserver publicObserver = new BaseObserver() {
        @Override
        protected void onUpdate(int cmd, Object... args) {
            // Only command 13 is recorded, so other public notifications cannot change the count
            // of two that triggerAndWait waits for.
            if (cmd == 13) {
                events.add("cmd13 " + Arrays.toString(args));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Heartbeats within 500 ms of the previous one are dropped; tests follow each other faster.
        java.lang.reflect.Field last = HeartBeatManager.class.getDeclaredField("lastTimeMillis");
        last.setAccessible(true);
        // Resetting the last send time to 0 makes the next trigger count as far more than 500 ms
        // after the previous one.
        last.setLong(HeartBeatManager.getInstance(), 0L);
        HeartBeatManager.getInstance().onCreate();
        Observables.getPublic().addObserver(publicObserver);
        HeartBeatManager.getInstance().setHeartBeatCallback(new HeartBeatCallback() {
            @Override
            public void onResult(HeartBeatType type, int ageLimit) {
                events.add("result " + type + " " + ageLimit);
            }

            @Override
            public void onError() {
                events.add("error");
            }
        });
        // This user's id and token are the values the Vietnam test expects as app_uid and
        // app_token in the request.
        UserManager.getInstance().setCurrentUser(new User(1001L, "token-1001", LoginType.TYPE_QUICK_LOGIN));
    }

    @After
    public void tearDown() throws Exception {
        // Cancelling first stops a scheduled beat from posting events or requests into the next
        // test.
        ServiceManager.getInstance().get(ComplianceService.class).cancelHeartBeat();
        Observables.getPublic().deleteObserver(publicObserver);
        HeartBeatManager.getInstance().setHeartBeatCallback(null);
        UserManager.getInstance().setCurrentUser(null);
        setVietnamSwitch(false);
        SDKConfig.INSTANCE.setArea(AreaCodeType.TYPE_ABROAD);
    }

    private static void setVietnamSwitch(boolean on) throws Exception {
        // The switch is merged into the runtime config params under switches.is_vietnam; the
        // Vietnam test sets it together with the area.
        SDKRuntime.getInstance().getConfigParamsInfo()
                .merge(new JSONObject().put("switches", new JSONObject().put("is_vietnam", on)));
    }

    private void triggerAndWait() throws InterruptedException {
        ServiceManager.getInstance().get(ComplianceService.class).triggerHeartBeat();
        // This polls for at most 250 rounds of 20 ms, about 5 s, and stops once both the result
        // and cmd13 events are in. In abroadStaysOff nothing arrives, so that test spends the full
        // wait.
        for (int i = 0; i < 250 && events.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void vietnamGuestSendsHeartbeat() throws Exception {
        setVietnamSwitch(true);
        SDKConfig.INSTANCE.setArea(AreaCodeType.TYPE_VIETNAM);
        triggerAndWait();
        // The order in the list shows that the callback result is delivered before the public
        // command 13.
        assertEquals(Arrays.asList("result TYPE_NORMAL 0", "cmd13 [true, TYPE_NORMAL, true]"), events);
        StubServer.Req req = jobs.server.requests(InfraRoutes.HEART_BEAT).get(0);
        assertEquals("VIETNAM", req.param("lang"));
        assertEquals("1001", req.param("app_uid"));
        assertEquals("token-1001", req.param("app_token"));
    }

    @Test
    public void abroadStaysOff() throws Exception {
        triggerAndWait();
        assertTrue(events.isEmpty());
        assertTrue(jobs.server.requests(InfraRoutes.HEART_BEAT).isEmpty());
    }
}
