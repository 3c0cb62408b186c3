/*
 * Opens web pages from the game through DTPlatform.doExtra, getParam and LilithVip. Each started
 * intent is taken from the game's shadow, and the browser activity is built from it to inspect its
 * WebView. Customer-service and VIP-red-point tests read the PSPEvent calls that
 * Cocos2dxLuaJavaBridge.CALLS records, which setUp clears, and the requests the Jobs server logs.
 * login puts user 1001, with lilith id 77001, into UserManager, and stop clears the current user
 * after each test.
 */
package com.galnotra.sdk.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.activity.SDKFullScreenBrowserActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.vip.LilithVip;
import com.galnotra.sdk.common.constant.LoginType;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.sdk.DTPlatform;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sh.lilith.dgame.DGameMainActivity;
import testsupport.Jobs;

/** Web pages opened from the game and the customer-service / VIP events. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule
    public final Jobs jobs = new Jobs();
    private DGameMainActivity game;
    private DTPlatform platform;

    @Before
    public void startGame() throws Exception {
        platform = jobs.startGame(null);
        game = jobs.game;
        // Drops calls made during game start-up, so luaCalls sees only this test's events.
        Cocos2dxLuaJavaBridge.CALLS.clear();
    }

    @After
    public void stop() {
        UserManager.getInstance().setCurrentUser(null);
    }

    /**
     * Each call takes the next started intent from the game's shadow, so two calls return two
     * different launches. It fails if none was started.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /**
     * 77001 is the id that later shows up as vip_id in VIP page URLs.
     */
    private static User login(LoginType type) {
        User user = new User(1001L, "token-1001", type);
        user.userInfo.addBoundLoginType(type, null);
        user.userInfo.setLilithId("77001");
        UserManager.getInstance().setCurrentUser(user);
        return user;
    }

    /** Lua calls in order, "function=value", once the main looper and workers are quiet. */
    private List<String> luaCalls(int atLeast) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 100 && out.size() < atLeast; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared on every pass, because the whole of CALLS is scanned again; without this,
            // entries would repeat.
            out.clear();
            synchronized (Cocos2dxLuaJavaBridge.CALLS) {
                for (String[] c : Cocos2dxLuaJavaBridge.CALLS) {
                    if (c[0].startsWith("PSPEvent")) {
                        out.add(c[0] + "=" + c[1]);
                    }
                }
            }
            Thread.sleep(50);
        }
        return out;
    }

    @Test
    public void innerBrowserOpensUrlWithBridge() {
        platform.doExtra("openUrlWithInnerBrowser", "https://localhost/page");
        Intent intent = nextStarted();
        assertEquals(SDKFullScreenBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://localhost/page", intent.getStringExtra(SDKFullScreenBrowserActivity.EXTRA_URL));

        SDKFullScreenBrowserActivity page = Robolectric.buildActivity(SDKFullScreenBrowserActivity.class, intent).setup().get();
        // The WebView is the first child of the container_webview layout.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(com.galnotra.sdk.R.id.container_webview)).getChildAt(0);
        assertEquals("https://localhost/page", shadowOf(web).getLastLoadedUrl());
        // The page exposes the parkJSBridge JavaScript interface to the loaded URL.
        assertNotNull(shadowOf(web).getJavascriptInterface("parkJSBridge"));
    }

    @Test
    public void vipPageNeedsPhoneBindingFirst() {
        // An auto-login account has no phone bound, so opening the VIP page starts the bind
        // activity instead.
        login(LoginType.TYPE_AUTO_LOGIN);
        platform.doExtra("openLilithVipPage", "");
        assertTrue(nextStarted().getComponent().getClassName().endsWith("UILessBindActivity"));

        login(LoginType.TYPE_MOBILE_LOGIN);
        // After a mobile login, the given URL opens with vip_id=77001 added.
        platform.doExtra("openLilithVipPage", "https://localhost/vip/index.html");
        Intent intent = nextStarted();
        assertEquals(SDKFullScreenBrowserActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra(SDKFullScreenBrowserActivity.EXTRA_URL);
        assertTrue(url, url.startsWith("https://localhost/vip/index.html") && url.contains("vip_id=77001"));
    }

    @Test
    public void customerServiceRedPointAndPageEvents() throws Exception {
        platform.doExtra("initCustomerService", "false");
        // initCustomerService with "false" produces exactly one event: the red point turned on.
        assertEquals(List.of("PSPEventRedPoint=true"), luaCalls(1));

        platform.doExtra("openCustomerService", "payment");
        Intent intent = nextStarted();
        assertEquals(SDKBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra(SDKBrowserActivity.EXTRA_URL).contains("/psp/page?app_id="));
        ActivityController<SDKBrowserActivity> page = Robolectric.buildActivity(SDKBrowserActivity.class, intent).setup();
        // Opening and then closing the page adds three events after the init one, in the order
        // asserted below.
        page.pause().stop().destroy();
        assertEquals(List.of("PSPEventRedPoint=true", "PSPEventPage=true", "PSPEventRedPoint=false", "PSPEventPage=false"),
                luaCalls(4));
    }

    @Test
    public void vipRedPointCountArrives() throws Exception {
        // The SDK's receiver of its in-app broadcasts, registered by the post-init step.
        com.galnotra.sdk.SDKBroadcastReceiver.INSTANCE.register(game);
        login(LoginType.TYPE_MOBILE_LOGIN);
        AtomicInteger count = new AtomicInteger(-1);
        LilithVip.INSTANCE.registerVipRedPointCallback(count::set); // starts the polling
        // Polls for up to about 5 seconds until the callback replaces the -1 marker.
        for (int i = 0; i < 100 && count.get() < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, count.get());
        // The count of 1 comes from a single red_point request to the server.
        assertEquals(1, jobs.server.requests("/public/v2/vip/red_point").size());
    }

    @Test
    public void cancelledFilePickerAnswersPage() {
        // Builds the browser directly from an intent, without going through the game.
        ActivityController<SDKBrowserActivity> page = Robolectric.buildActivity(SDKBrowserActivity.class,
                new Intent(game, SDKBrowserActivity.class).putExtra(SDKBrowserActivity.EXTRA_URL, "https://localhost/page")).setup();
        WebView web = (WebView) ((android.view.ViewGroup) page.get().findViewById(com.galnotra.sdk.R.id.container_webview)).getChildAt(0);
        List<android.net.Uri[]> answers = new ArrayList<>();
        // The page accepts the chooser request, returning true, and keeps the callback; the params
        // ask for images through a GET_CONTENT intent.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        // Sends a cancelled result to the intent the page started for result. The page must then
        // answer the callback exactly once, with null.
        shadowOf(page.get()).receiveResult(shadowOf(page.get()).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertEquals(null, answers.get(0));
    }

    @Test
    public void personalInfoAndThirdShareListsOpen() {
        login(LoginType.TYPE_AUTO_LOGIN);
        // getParam returns "true" and starts the browser on the personal_info page, with the
        // user's uid 1001 in the query.
        assertEquals("true", platform.getParam("openPersonalInfolist"));
        String url = nextStarted().getStringExtra(SDKBrowserActivity.EXTRA_URL);
        assertTrue(url, url.startsWith("https://localhost/pages/personal_info?app_id=") && url.contains("app_uid=1001"));
        assertEquals("true", platform.getParam("openThirdInfolist"));
        assertTrue(nextStarted().getStringExtra(SDKBrowserActivity.EXTRA_URL).startsWith("https://localhost/pages/third_share?"));
    }

    @Test
    public void showVipOpensVipActivity() {
        // showVip returns -1 with no user, and 0 once a mobile-login user is set.
        assertEquals(-1, LilithVip.INSTANCE.showVip(game)); // not logged in
        login(LoginType.TYPE_MOBILE_LOGIN);
        assertEquals(0, LilithVip.INSTANCE.showVip(game));
        Intent intent = nextStarted();
        assertEquals(com.galnotra.sdk.base.vip.LilithVipV2Activity.class.getName(), intent.getComponent().getClassName());
        WebView web = (WebView) ((android.view.ViewGroup) Robolectric.buildActivity(com.galnotra.sdk.base.vip.LilithVipV2Activity.class, intent)
                .setup().get().findViewById(com.galnotra.sdk.R.id.container_webview)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("vip_id=77001"));
    }
}
