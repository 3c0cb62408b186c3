/*
 * Robolectric tests of the account flows. Each test clears the current user, signs Play Games out
 * through a system property, resets AccountRoutes, starts the game and completes SDK init, then
 * logs in through the platform object or calls the AccountServiceFactory API directly. Results are
 * read in three ways: the setUserID JSON that Lua received, requests recorded by the server for
 * AccountRoutes paths, and CallResult values collected by await. Email and phone codes are taken
 * from AccountRoutes.lastCode, so sendCode must run before each step that needs a fresh code.
 */
package com.galnotra.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Jobs.lua;
import static testsupport.Jobs.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.abroad.bean.PassParams;
import com.galnotra.sdk.account.base.helper.AccountHelper;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.account.domestic.params.PhoneParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.base.activity.LilithScanActivity;
import com.galnotra.sdk.base.scanlogin.ScanLoginManager;
import com.galnotra.sdk.core.async.CallResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galnotra.sdk.special.uiless.UILessBindActivity;
import com.galnotra.sdk.base.manager.CaptchaManager;
import com.tencent.captchasdk.CaptchaDialog;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.sdk.DTPlatform;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sh.lilith.dgame.DGameMainActivity;
import stubs.server.AccountRoutes;
import stubs.server.FacadeRoutes;
import stubs.server.StubServer;
import testsupport.Jobs;

/** Login, logout, binding, token guards and the AccountService API, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public final Jobs jobs = new Jobs();
    private DGameMainActivity game;
    private DTPlatform platform;

    @Before
    public void setUp() throws Exception {
        UserManager.getInstance().setCurrentUser(null);
        // The Play Games stubs read this property; "false" means signed out, so a plain login
        // falls back to a guest login.
        System.setProperty("stubs.playgames.signedIn", "false");
        AccountRoutes.reset();
        platform = jobs.startGame(null);
        game = jobs.game;
        jobs.initSdk();
    }

    @After
    public void tearDown() {
        // Cleared so the property does not reach other test classes running in the same JVM.
        System.clearProperty("stubs.playgames.signedIn");
    }

    /** openLoginCenter; returns the setUserID value Lua got. */
    private JSONObject login() throws Exception {
        // Clearing the recorded Lua calls makes the wait below see this login's setUserID, not an
        // earlier one.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        platform.openLoginCenter();
        waitFor("setUserID", () -> lua("setUserID") != null);
        return new JSONObject(lua("setUserID"));
    }

    /**
     * The newest login request; its type parameter shows which login path the SDK took.
     */
    private StubServer.Req lastLoginRequest() {
        List<StubServer.Req> reqs = jobs.server.requests(AccountRoutes.LOGIN);
        return reqs.get(reqs.size() - 1);
    }

    /**
     * The call gets a setter for ref as its callback; this waits until a result is set and returns
     * it, either a Success or an Error.
     */
    private CallResult<?, ?> await(java.util.function.Consumer<AtomicReference<CallResult<?, ?>>> call)
            throws InterruptedException {
        AtomicReference<CallResult<?, ?>> ref = new AtomicReference<>();
        call.accept(ref);
        waitFor("result", () -> ref.get() != null);
        return ref.get();
    }

    /**
     * Sending must succeed; the code returned is the one AccountRoutes recorded for that account,
     * ready for the next step.
     */
    private String sendCode(String account) throws InterruptedException {
        assertTrue(await(r -> AccountServiceFactory.getInstance().sendEmailCode(account, r::set))
                instanceof CallResult.Success);
        return AccountRoutes.lastCode(account);
    }

    /**
     * First run is a guest login (type 3); with the current user cleared, the stored account logs
     * in automatically (type 2) under the same uid.
     */
    @Test
    public void guestLoginThenAutoLoginOfSameAccountAfterRestart() throws Exception {
        JSONObject first = login();
        assertEquals("3", lastLoginRequest().param("type"));
        assertEquals(AccountRoutes.tokenOf(first.getLong("uid")), first.getString("token"));

        UserManager.getInstance().setCurrentUser(null); // a new process keeps only the stored account
        JSONObject second = login();
        assertEquals("2", lastLoginRequest().param("type"));
        assertEquals(first.getString("uid"), second.getString("uid"));
        // After auto login, getParam answers with the new token and the IP and region that the
        // server reported.
        assertEquals(second.getString("token"), platform.getParam("appToken"));
        assertEquals("127.0.0.1", platform.getParam("getSDKIp"));
        assertEquals("SG", platform.getParam("getIpRegion"));
    }

    /**
     * With Play Games signed in, login uses it (type 4); after logoff, auto login is off, so the
     * next login goes through Play Games again and returns the same uid.
     */
    @Test
    public void playGamesLoginThenLogoffAndLoginAgain() throws Exception {
        System.setProperty("stubs.playgames.signedIn", "true");
        JSONObject first = login();
        assertEquals("4", lastLoginRequest().param("type"));
        assertTrue(UserManager.getInstance().getCurrentUser().userInfo
                .containsLoginType(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN));

        platform.logoff();
        assertNull(UserManager.getInstance().getCurrentUser());
        JSONObject second = login();
        assertEquals("4", lastLoginRequest().param("type")); // auto login is off after logoff
        assertEquals(first.getString("uid"), second.getString("uid"));
    }

    /**
     * The bind screen's fields and buttons are found by their view tags; the bind ends by sending
     * the bound login type's name to onSDKBindFinish.
     */
    @Test
    public void bindEmailEndsInOnSDKBindFinish() throws Exception {
        login();
        platform.doExtra("startBindLoginType", "email");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(UILessBindActivity.class.getName(), intent.getComponent().getClassName());
        UILessBindActivity screen = Robolectric.buildActivity(UILessBindActivity.class, intent).setup().get();
        EditText account = screen.getWindow().getDecorView().findViewWithTag("account");
        account.setText("ann@example.com");
        // Send must be pressed before the code exists; the wait covers the asynchronous request.
        screen.getWindow().getDecorView().findViewWithTag("send").performClick();
        waitFor("code", () -> AccountRoutes.lastCode("ann@example.com") != null);
        ((EditText) screen.getWindow().getDecorView().findViewWithTag("code"))
                .setText(AccountRoutes.lastCode("ann@example.com"));
        screen.getWindow().getDecorView().findViewWithTag("bind").performClick();

        waitFor("onSDKBindFinish", () -> lua("onSDKBindFinish") != null);
        assertEquals("TYPE_LILITH_LOGIN", lua("onSDKBindFinish"));
        // After binding, the screen finishes and the email shows up both as a login type and as
        // the bind account.
        assertTrue(screen.isFinishing());
        assertEquals("true", platform.getParam("containsLoginType|email"));
        assertEquals("ann@example.com", AccountServiceFactory.getInstance().getLilithBindAccount());
    }

    @Test
    public void verificationCodeIsMaskedInReportedTrace() throws Exception {
        // INFO level makes the SDK send traces to the client-log endpoint, where the test finds
        // the loginOrRegister trace.
        com.galnotra.sdk.common.util.LLog.setSLSLogLevel(android.util.Log.INFO);
        String code = sendCode("kim@example.com");
        await(r -> AccountServiceFactory.getInstance().loginOrRegister(game, new EmailLoginParams("kim@example.com", code, null), r::set));
        java.util.function.Supplier<java.util.Optional<StubServer.Req>> trace = () -> jobs.server.requests(FacadeRoutes.CLIENT_LOG)
                .stream().filter(r -> r.param("content").contains("loginOrRegister")).findFirst();
        waitFor("trace", () -> trace.get().isPresent());
        // The trace must not contain the verification code in clear text.
        assertFalse(trace.get().get().param("content").contains(code));
    }

    /**
     * With the token expired, bind fails with 113, Lua gets AppTokenInvalid "true" and the stored
     * auto-login user is dropped.
     */
    @Test
    public void tokenInvalidReachesLua() throws Exception {
        JSONObject session = login();
        AccountRoutes.expireToken(session.getLong("uid"));
        CallResult<?, ?> result = await(r -> AccountServiceFactory.getInstance()
                .bind(game, new EmailLoginParams("cat@example.com", "000000", null), r::set));
        assertEquals(113, ((CallResult.Error<?>) result).getCode());
        waitFor("AppTokenInvalid", () -> lua("AppTokenInvalid") != null);
        assertEquals("true", lua("AppTokenInvalid"));
        assertNull(UserManager.getInstance().getAutoLoginUser());
    }

    /**
     * Binds an email, then resetLogin with a fresh code must send Lua a setUserID whose token
     * matches the current user.
     */
    @Test
    public void resetLoginRefreshesTokenInLua() throws Exception {
        login();
        String code = sendCode("dan@example.com");
        await(r -> AccountServiceFactory.getInstance().bind(game, new EmailLoginParams("dan@example.com", code, null), r::set));
        // Cleared between the bind and the reset so the wait below only sees the reset's
        // setUserID.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        String again = sendCode("dan@example.com");
        await(r -> AccountServiceFactory.getInstance().resetLogin(game,
                new com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams("dan@example.com", again), r::set));
        waitFor("setUserID", () -> lua("setUserID") != null);
        User user = UserManager.getInstance().getCurrentUser();
        assertEquals(AccountRoutes.tokenOf(user.getAppUid()), new JSONObject(lua("setUserID")).getString("token"));
    }

    /**
     * Registers by code and sets password pw1, then two wrong passwords each fail with 11002; the
     * third attempt, with the right password, needs a captcha.
     */
    @Test
    public void captchaAfterFailedPasswordsThenRetry() throws Exception {
        String code = sendCode("eve@example.com");
        await(r -> AccountServiceFactory.getInstance().loginOrRegister(game, new EmailLoginParams("eve@example.com", code, null), r::set));
        String setCode = sendCode("eve@example.com");
        await(r -> AccountServiceFactory.getInstance().setPwd(game, new PassParams("eve@example.com", setCode, "pw1"), r::set));
        for (int i = 0; i < 2; i++) {
            CallResult<?, ?> wrong = await(r -> AccountServiceFactory.getInstance()
                    .loginOrRegister(game, new EmailLoginParams("eve@example.com", null, "bad"), r::set));
            assertEquals(11002, ((CallResult.Error<?>) wrong).getCode());
        }
        AtomicReference<CallResult<?, ?>> ref = new AtomicReference<>();
        AccountServiceFactory.getInstance().loginOrRegister(game, new EmailLoginParams("eve@example.com", null, "pw1"), ref::set);
        // The login result only arrives after the captcha, so the call is not awaited here.
        waitFor("captcha", () -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
        WebView page = ShadowDialog.getLatestDialog().findViewById(com.tencent.captchasdk.R.id.tcaptcha_indicator_layout);
        Object bridge = shadowOf(page).getJavascriptInterface("TCaptchaJsBridgeHelper");
        // Reflection calls the bridge's callback(String) the way the captcha page's script would,
        // passing a solved ticket and randstr "r".
        Method callback = bridge.getClass().getMethod("callback", String.class);
        callback.invoke(bridge, new JSONObject().put("ret", 0).put("ticket", AccountRoutes.solveCaptcha())
                .put("randstr", "r").toString());
        waitFor("login", () -> ref.get() != null);
        assertTrue(ref.get() instanceof CallResult.Success);
        // The randstr from the captcha is forwarded in the retried login request.
        assertEquals("r", lastLoginRequest().param("randstr"));
    }

    /**
     * Back on the captcha dialog reports a cancel as captcha_cancel=1; the check follows at once
     * without waiting, so the result is delivered during onBackPressed.
     */
    @Test
    public void captchaClosedByBackKeyEndsLogin() throws Exception {
        AtomicReference<java.util.Map<String, String>> result = new AtomicReference<>();
        CaptchaManager.showCaptcha(game, new JSONObject().put("captcha_url", "https://localhost/captcha"), result::set);
        waitFor("captcha", () -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(java.util.Map.of("captcha_cancel", "1"), result.get());
    }

    /**
     * Three outcomes of auto login in turn: an expired token, an account pending cancellation and
     * a banned account.
     */
    @Test
    public void autoLoginRules() throws Exception {
        JSONObject guest = login();
        long uid = guest.getLong("uid");
        // token no longer valid (113): auto login is turned off and the guest logs in again by device
        AccountRoutes.expireToken(uid);
        UserManager.getInstance().setCurrentUser(null);
        assertEquals(guest.getString("uid"), login().getString("uid"));
        assertEquals("3", lastLoginRequest().param("type"));

        // pending cancellation (11030): the caller gets its end time and the account is remembered
        String code = sendCode("13800000000");
        await(r -> AccountServiceFactory.getInstance().bind(game, new PhoneParams("13800000000", code), r::set));
        String cancelCode = sendCode("13800000000");
        await(r -> AccountServiceFactory.getInstance().cancelAccount("13800000000", cancelCode, r::set));
        // The active account now has a cancellation pending, so auto login fails with 11030.
        UserManager.getInstance().setCurrentUser(null);
        CallResult<?, ?> cancelling = await(r -> AccountServiceFactory.getInstance()
                .loginOrRegister(game, new AbroadAutoLoginParams(), r::set));
        CallResult.Error<?> error = (CallResult.Error<?>) cancelling;
        assertEquals(11030, error.getCode());
        // The error extra carries a non-empty endTime for the cancellation.
        assertNotEquals("", ((ExtraInfo) error.getExtra()).getData().get("endTime"));
        assertEquals(uid, AccountHelper.INSTANCE.getActiveAccountAppUid());

        // banned (137): the login fails with the banned uid on record; the game reports the failure
        AccountRoutes.ban(uid);
        // A banned account's login failure is seen here only through the immediate report whose
        // content holds sdk_login_failed and "137".
        platform.openLoginCenter();
        waitFor("sdk_login_failed", () -> jobs.server.requests(FacadeRoutes.REPORT_IMMEDIATE).stream()
                .anyMatch(r -> r.param("content").matches(".*sdk_login_failed.*\"137\".*")));
        // The banned uid is kept as the forbidden account.
        assertEquals(uid, AccountHelper.INSTANCE.getForbiddenAppUid());
    }

    /**
     * For a guest with Play Games signed in, the first switchAccount links Play Games to the guest
     * and reports that type to onSDKBindFinish.
     */
    @Test
    public void switchAccountLinksPlayGamesThenSwitchesToIt() throws Exception {
        JSONObject guest = login();
        System.setProperty("stubs.playgames.signedIn", "true");
        platform.switchAccount();
        waitFor("onSDKBindFinish", () -> lua("onSDKBindFinish") != null);
        assertEquals("TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN", lua("onSDKBindFinish"));

        Cocos2dxLuaJavaBridge.CALLS.clear();
        // Cleared again so the wait sees the second switch's setUserID, which keeps the guest's
        // uid and uses login type 4.
        platform.switchAccount(); // already linked: logs in with Play Games
        waitFor("setUserID", () -> lua("setUserID") != null);
        assertEquals(guest.getString("uid"), new JSONObject(lua("setUserID")).getString("uid"));
        assertEquals("4", lastLoginRequest().param("type"));
    }

    /**
     * A guest login plus an email login leave two remembered accounts, so scanLogin opens an
     * account picker first.
     */
    @Test
    public void scanLoginPicksAccountScansQrAndConfirms() throws Exception {
        login();
        String code = sendCode("fay@example.com");
        await(r -> AccountServiceFactory.getInstance().loginOrRegister(game, new EmailLoginParams("fay@example.com", code, null), r::set));
        long uid = UserManager.getInstance().getCurrentUser().getAppUid();

        ScanLoginManager.INSTANCE.scanLogin(game); // two remembered accounts: the picker opens
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<View> confirm = new java.util.ArrayList<>();
        picker.findViewsWithText((java.util.ArrayList<View>) confirm, game.getString(com.galnotra.sdk.R.string.lilith_sdk_new_login),
                View.FIND_VIEWS_WITH_TEXT);
        // The first button with the new-login text confirms the selection; the scan screen then
        // receives that account's app uid.
        confirm.get(0).performClick(); // the most recent account (fay) is selected
        Intent[] started = new Intent[1];
        waitFor("scan screen", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(uid, started[0].getLongExtra("app_uid", 0));

        // Camera permission is granted before the scan screen is built.
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        LilithScanActivity scan = Robolectric.buildActivity(LilithScanActivity.class, started[0]).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size matches the 240 by 240 frame built below.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        // Encodes the text that the confirm request must later carry as qr_code.
        BitMatrix qr = new QRCodeWriter().encode("login-qr-42", BarcodeFormat.QR_CODE, 240, 240);
        // A YUV 4:2:0 preview frame holds 240*240 = 57600 luma bytes followed by 28800 chroma
        // bytes, 86400 in all; the chroma bytes stay zero.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Rows are stored one after another, and BitMatrix.get takes the column first;
                // dark modules become luma 0 and light ones 255.
                frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        scan.onPreviewFrame(frame, camera);
        // Decoding the frame shows a confirmation dialog; its positive button sends the scan
        // confirmation and finishes the screen.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("scan confirmed", scan::isFinishing);
        StubServer.Req confirmReq = jobs.server.requests(AccountRoutes.SCAN_CONFIRM).get(0);
        assertEquals("login-qr-42", confirmReq.param("qr_code"));
        assertEquals(String.valueOf(uid), confirmReq.param("app_uid"));
    }

    /**
     * Covers the AccountService API directly: registration by code, account check, forgotten and
     * changed passwords, and the third-party login types.
     */
    @Test
    public void accountServiceChecksPasswordsAndThirdParty() throws Exception {
        AccountService api = AccountServiceFactory.getInstance();
        String code = sendCode("gus@example.com");
        User user = (User) ((CallResult.Success<?>) await(r -> api.loginOrRegister(game,
                new EmailLoginParams("gus@example.com", code, null), r::set))).getValue();
        assertEquals(LoginType.TYPE_LILITH_LOGIN, user.getLoginType());
        // A first login by code registers the account, binds the email and gives the user an id
        // that getParam returns as lilithId.
        assertTrue(user.userInfo.isNewReg());
        assertEquals("gus@example.com", user.userInfo.getBindEmail());
        assertEquals(user.userInfo.getLilithId(), platform.getParam("lilithId"));
        assertNotNull(user.userInfo.getLilithId());
        com.galnotra.sdk.account.abroad.bean.CheckAccountResult check = (com.galnotra.sdk.account.abroad.bean.CheckAccountResult)
                ((CallResult.Success<?>) await(r -> api.checkAccount("gus@example.com", r::set))).getValue();
        // The account was made by code alone, so it exists but has no password yet.
        assertTrue(check.getExists() && !check.getHasPass());
        String forget = sendCode("gus@example.com");
        // forgetPwd sets "old", changePwd moves it to "new", and a password login with "new" must
        // then succeed.
        assertTrue(await(r -> api.forgetPwd(game, new PassParams("gus@example.com", forget, "old"), r::set))
                instanceof CallResult.Success);
        assertTrue(await(r -> api.changePwd(game, new com.galnotra.sdk.account.abroad.bean.ChangePassParams(
                "gus@example.com", "old", "new"), r::set)) instanceof CallResult.Success);
        assertTrue(await(r -> api.loginOrRegister(game, new EmailLoginParams("gus@example.com", null, "new"), r::set))
                instanceof CallResult.Success);

        // abroad, Play Games is the one third-party type; phone login and WeChat are not available
        System.setProperty("stubs.playgames.signedIn", "true");
        // Only Play Games is listed as an available login type here.
        assertEquals(java.util.Collections.singletonList(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN),
                api.getAvailableLoginTypes());
        CallResult<?, ?> auth = await(r -> api.authorize(game, LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN, r::set));
        // Play Games authorization succeeds with an auth code that starts with the pgs-auth-
        // prefix.
        assertTrue(((com.galnotra.sdk.account.interfaces.bean.AuthorizationParams) ((CallResult.Success<?>) auth)
                .getValue()).getAuthCode().startsWith("pgs-auth-"));
        // WeChat authorization and phone login both fail with the same error code, 10020003.
        assertEquals(10020003, ((CallResult.Error<?>) await(r -> api.authorize(game, LoginType.TYPE_WECHAT_LOGIN, r::set))).getCode());
        assertEquals(10020003, ((CallResult.Error<?>) await(r -> api.loginOrRegister(game,
                new PhoneParams("13900000000", "1"), r::set))).getCode());
    }
}
