/*
 * Robolectric tests that start DGameMainActivity through the Jobs rule and then drive the platform
 * object the way Lua calls it. Each test checks some of three outputs: what the Lua function of a
 * given name received (read with lua), requests recorded by StubServer, and activities or dialogs
 * that were shown. setUp clears the current user and records a refusal of agreement version 1, so
 * a test starts with the agreement still to be accepted unless it changes that. waitFor blocks
 * until the named condition holds, which lets the asynchronous SDK work catch up.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Jobs.lua;
import static testsupport.Jobs.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.galnotra.sdk.abroad.activity.UserAgreementActivity;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.sdk.DTPlatform;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import sh.lilith.dgame.DGameMainActivity;
import stubs.server.FacadeRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** SDK init, role data, reports and queries, driven through LilithPlatform as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class FacadeJobsTest {
    @Rule
    public final Jobs jobs = new Jobs();
    private DGameMainActivity game;
    private DTPlatform platform;

    @Before
    public void setUp() throws Exception {
        // Clears a user that an earlier test in the same process could have left behind.
        UserManager.getInstance().setCurrentUser(null);
        // the store is process-wide: start each test with a refusal on record
        UserAgreementStateStore.INSTANCE.setUserAccepted("user_agreement", 1, false);
        platform = jobs.startGame(null);
        game = jobs.game;
    }

    /**
     * Waits until some request at path has the given event and contains text, keeping the last
     * match, and returns it so its parameters can be checked.
     */
    private static StubServer.Req reported(String path, String event, String text) throws InterruptedException {
        StubServer.Req[] found = new StubServer.Req[1];
        waitFor(event + " at " + path, () -> {
            for (StubServer.Req r : StubServer.get().requests(path)) {
                // An empty text matches any request, since every string contains "".
                if (event.equals(r.param("event")) && r.toString().contains(text)) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * While the agreement is still refused, sdkInit fetches the env config and opens
     * UserAgreementActivity, and Lua gets no SDKInit until the user agrees.
     */
    @Test
    public void initFetchesConfigAsksAgreementAndTellsLua() throws Exception {
        platform.doExtra("sdkInit", "");
        Intent[] started = new Intent[1];
        waitFor("agreement screen", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(UserAgreementActivity.class.getName(), started[0].getComponent().getClassName());
        assertNull(lua("SDKInit"));
        platform.openLoginCenter();
        assertEquals("YOUR_PARKWAY_ENV_ID",
                jobs.server.requests(FacadeRoutes.ENV_CONFIG).get(0).param("env_id"));

        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class, started[0]).setup().get();
        screen.findViewById(R.id.btn_agreement_agree).performClick();
        // Agreeing finishes the screen, stores the acceptance and lets init complete, which sends
        // SDKInit to Lua.
        waitFor("SDKInit", () -> lua("SDKInit") != null);
        assertTrue(screen.isFinishing());
        assertTrue(UserAgreementStateStore.INSTANCE.didUserAccept("user_agreement", 1));
        // Completing init reports these three events to the event endpoint.
        reported(FacadeRoutes.REPORT_EVENT, "session_start", "");
        reported(FacadeRoutes.REPORT_EVENT, "First_Open", "");
        reported(FacadeRoutes.REPORT_EVENT, "app_create", "");
        // Only one env-config request is seen over the whole flow, so accepting the agreement does
        // not fetch the config again.
        assertEquals(1, jobs.server.requests(FacadeRoutes.ENV_CONFIG).size());
    }

    /**
     * The agreement is accepted first, so the init failure here comes only from the unreachable
     * server.
     */
    @Test
    public void initFailureShowsRetryAndRetrySucceedsOnceConfigServiceAnswers() throws Exception {
        jobs.server.shutdown();
        UserAgreementStateStore.INSTANCE.setUserAccepted("user_agreement", 1, true);
        platform.doExtra("sdkInit", "");
        waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The retry dialog shows the init-failed string resource as its message.
        assertEquals(game.getString(com.farlightgames.dgame.gp.apac.R.string.tip_sdk_init_failed),
                shadowOf(dialog).getMessage().toString());
        assertNull(lua("SDKInit"));

        // The server is started again before Retry is pressed, so the retried init succeeds and
        // sends SDKInit.
        StubServer.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("SDKInit after retry", () -> lua("SDKInit") != null);
    }

    /**
     * Declining the agreement makes init fail with the same retry dialog, no SDKInit and the
     * refusal still on record.
     */
    @Test
    public void declinedAgreementFailsInitAndTellsGame() throws Exception {
        platform.doExtra("sdkInit", "");
        Intent[] started = new Intent[1];
        waitFor("agreement screen", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class, started[0]).setup().get();
        screen.findViewById(R.id.btn_agreement_decline).performClick();
        waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(lua("SDKInit"));
        assertFalse(UserAgreementStateStore.INSTANCE.didUserAccept("user_agreement", 1));
    }

    @Test
    public void privacyPolicyDeclineReachesGame() throws Exception {
        jobs.initSdk();
        // With this key at 1, the showPrivacyPolicy query answers "true" and starts the agreement
        // screen.
        Cocos2dxHelper.setIntegerForKey("sdkRightsDisplayWindow", 1);
        assertEquals("true", platform.getParam("showPrivacyPolicy"));
        Intent started = shadowOf(game).getNextStartedActivity();
        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class, started).setup().get();
        // Read shows the policy page in the web view; declining after that makes the game store 0
        // under the same key.
        screen.findViewById(R.id.btn_agreement_read).performClick();
        assertEquals(View.VISIBLE, screen.llWebView.getVisibility());
        screen.findViewById(R.id.btn_agreement_decline).performClick();
        SharedPreferences prefs = game.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, 0);
        waitFor("refusal stored by the game", () -> prefs.getInt("sdkRightsDisplayWindow", -1) == 0);
        assertFalse(UserAgreementStateStore.INSTANCE.didUserAccept("user_agreement", 1));
    }

    /**
     * The down and up events are both dispatched; with a web view that can go back, the back key
     * navigates once inside the page and the page stays visible.
     */
    @Test
    public void backKeyInAgreementPageGoesBackInPage() {
        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        screen.findViewById(R.id.btn_agreement_read).performClick();
        shadowOf(screen.mSDKBrowser.getWebView()).setCanGoBack(true);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(screen.mSDKBrowser.getWebView()).getGoBackInvocations());
        assertEquals(View.VISIBLE, screen.llWebView.getVisibility());
    }

    /**
     * The role id is packed from server id and role uuid, and new_player "0" must produce
     * role_login without any role_create report.
     */
    @Test
    public void dealGameDataReportsRoleLoginWithPackedRoleId() throws Exception {
        jobs.initSdk();
        UserManager.getInstance().setCurrentUser(new User(777L, "tok", LoginType.TYPE_QUICK_LOGIN));
        platform.dealGameData("{\"serverid\":\"3\",\"servername\":\"S3\",\"userid\":\"u\",\"uuid\":\"12345\","
                + "\"vip\":\"1\",\"roleName\":\"Ann\",\"level\":\"9\",\"new_player\":\"0\",\"guildName\":\"g\","
                + "\"guilId\":\"5\",\"rmb\":\"10\"}");
        JSONArray params = new JSONArray(reported(FacadeRoutes.REPORT_EVENT, "role_login", "").param("params"));
        // The server id goes above bit 45: 3 << 45 = 105553116266496, and OR with 12345 gives
        // 105553116278841, the same as adding because 12345 is below 2^45.
        String roleId = String.valueOf(3L << 45 | 12345L);
        // The first parameter is a server label that ends with the server id 3.
        assertEquals("farlight:global:obt-3", params.getString(0));
        assertEquals(roleId, params.getString(1));
        // The third parameter is JSON that names the logged-in user 777 as open_id.
        assertTrue(params.getString(2).contains("\"open_id\":\"777\""));
        // The packed id is also kept as the current role of UserManager.
        assertEquals(roleId, UserManager.getInstance().getRoleInfo().getRoleId());
        List<StubServer.Req> creates = jobs.server.requests(FacadeRoutes.REPORT_EVENT);
        assertTrue(creates.stream().noneMatch(r -> "role_create".equals(r.param("event"))));
    }

    /**
     * Each reporting call reaches its endpoint in its own form, and a Purchase event is not
     * forwarded to the event endpoint.
     */
    @Test
    public void reportEventAndHueReachReportEndpoint() throws Exception {
        jobs.initSdk();
        platform.reportEvent("level_up", "{\"event_value1\":\"7\"}");
        platform.doExtra("reportHUE", "{\"action_type\":\"tutorial_done\"}");
        platform.doExtra("reportClientHUE", "{\"k\":1}");
        platform.reportEvent("Purchase", "{}");
        // event_value1 fills the first of four slots; the missing values are sent as empty
        // strings.
        assertEquals("[\"7\",\"\",\"\",\"\"]", reported(FacadeRoutes.REPORT_EVENT, "level_up", "").param("params"));
        // reportHUE goes to the immediate endpoint as a funnel event carrying the JSON unchanged;
        // reportClientHUE goes there as client_event.
        assertEquals("{\"action_type\":\"tutorial_done\"}",
                reported(FacadeRoutes.REPORT_IMMEDIATE, "funnel", "tutorial_done").param("content"));
        assertNotNull(reported(FacadeRoutes.REPORT_IMMEDIATE, "client_event", ""));
        // Checked after the other reports have arrived, so the Purchase call has had the same time
        // to be sent.
        assertTrue(jobs.server.requests(FacadeRoutes.REPORT_EVENT).stream()
                .noneMatch(r -> "Purchase".equals(r.param("event"))));
    }

    @Test
    public void getParamAnswersQueries() throws Exception {
        jobs.initSdk();
        assertEquals("100001", platform.getParam("appId"));
        assertEquals("1.0.0", platform.getParam("sdkversion"));
        assertEquals("", platform.getParam("lilithId"));
        assertNotNull(platform.getParam("androidId"));
        assertEquals("true", platform.getParam("ShouldRequestPermissions"));
        // The camera permission has not been granted in this test, so the check answers "false".
        assertEquals("false", platform.getParam("checkPermission|camera"));
        // With no current user the token is empty; after a user is set, the same query returns
        // that user's token.
        assertEquals("", platform.getParam("appToken"));
        UserManager.getInstance().setCurrentUser(new User(9L, "tok9", LoginType.TYPE_QUICK_LOGIN));
        assertEquals("tok9", platform.getParam("appToken"));
    }
}
