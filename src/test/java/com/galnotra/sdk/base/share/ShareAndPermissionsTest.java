/*
 * Drives the game's share and permission calls through DTPlatform.doExtra under Robolectric, then
 * checks what reaches the listener, the activity's shadow and Lua. Each test starts the game
 * through the Jobs rule. Sharing behaves as on a device with neither QQ nor WeChat installed.
 * RequestPermissions asks for the two media permissions with request code 124. The confirm
 * dialog's positive button leads to that same request, and its negative button reports false to
 * Lua.
 */
package com.galnotra.sdk.base.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Jobs.lua;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galnotra.sdk.LilithSDK;
import com.tencent.tauth.Tencent;

import org.cocos2dx.sdk.DTPlatform;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sh.lilith.dgame.DGameMainActivity;
import testsupport.Jobs;

/** Lua's share and permission calls (doExtra share / RequestPermissions / the confirm dialog). */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPermissionsTest {
    /**
     * Order matters here, because assertArrayEquals compares the requested permissions element by
     * element.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    @Rule
    public final Jobs jobs = new Jobs();
    private DGameMainActivity game;
    private DTPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = jobs.startGame(null);
        game = jobs.game;
    }

    @Test
    public void shareAnswersLikeADeviceWithoutQQOrWeChat() {
        Object[] answer = new Object[2];
        LilithSDK.getInstance().qqSharePhoto(game, "/sdcard/shot.png", "game", 1,
                (success, code, data) -> {
                    answer[0] = success;
                    answer[1] = code;
                });
        // Still null at this point, so the share callback is posted rather than called in line; it
        // runs only once the main looper is idled.
        assertNull(answer[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, answer[0]);
        assertEquals(Tencent.ERROR_QQ_NOT_INSTALLED, answer[1]);
        // The WeChat share reports its failure through the return value instead.
        assertFalse(ShareManager.wechatSharePhoto(game, 1, "/sdcard/shot.png"));
        // These two doExtra calls assert nothing: they only have to run, and anything they post
        // runs when the looper is idled below.
        platform.doExtra("share", "{\"type\":\"QQ\",\"filePath\":\"/sdcard/shot.png\"}");
        platform.doExtra("share", "{\"type\":\"WX\",\"filePath\":\"/sdcard/shot.png\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestPermissionsResultReachesLua() {
        platform.doExtra("RequestPermissions", "");
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertArrayEquals(MEDIA, request.requestedPermissions);

        // A mixed result, one permission granted and one denied, reaches Lua as "false".
        game.onRequestPermissionsResult(124, MEDIA,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("false", lua("RequestPermissionsResult"));
        // The shadow application is granted both permissions before the second result, so the
        // permission state matches the all-granted array that follows.
        shadowOf(game.getApplication()).grantPermissions(MEDIA);
        game.onRequestPermissionsResult(124, MEDIA,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("true", lua("RequestPermissionsResult"));
    }

    @Test
    public void confirmDialogRequestsOrDeclines() {
        platform.doExtra("ShowRequestPermissionsConfirmDialog", "Photos are needed to share");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photos are needed to share", shadowOf(dialog).getMessage().toString());
        // The positive button leads to a permission request with code 124, but only after the main
        // looper runs what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(124, shadowOf(game).getLastRequestedPermission().requestCode);

        platform.doExtra("ShowRequestPermissionsConfirmDialog", "again");
        // The negative button requests nothing new and answers Lua's RequestPermissionsResult with
        // "false".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("false", lua("RequestPermissionsResult"));
    }
}
