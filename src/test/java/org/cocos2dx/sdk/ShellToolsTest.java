/*
 * Starts the game activity with a deep-link intent and drives the shell helpers the way Lua does.
 * The file log is switched on and off through doExtra, and the test reads back the file under
 * getFilesDir(). The clipboard copy is checked through ClipboardManager once the main looper has
 * run. The deep-link query and LogToBugly are checked through the static DGameShare.DeepLinkQuery
 * and the crash agent's REPORTS list.
 */
package org.cocos2dx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tencent.bugly.agent.GameAgent;

import org.cocos2dx.platform.LilithPlatform;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sh.lilith.dgame.DGame;
import sh.lilith.dgame.DGameMainActivity;
import sh.lilith.dgame.DGameShare;
import testsupport.Jobs;

/** File log, clipboard, deep-link query and LogToBugly, driven as Lua drives them. */
@RunWith(RobolectricTestRunner.class)
public class ShellToolsTest {
    @Rule
    public final Jobs jobs = new Jobs();
    private DGameMainActivity game;
    private DTPlatform platform;

    @Before
    public void startGame() throws Exception {
        // The query of this URI, invite=42&src=mail, is what deepLinkQueryAndBuglyLog expects in
        // DGameShare.DeepLinkQuery.
        platform = jobs.startGame(new Intent(Intent.ACTION_VIEW, Uri.parse("dgame://open?invite=42&src=mail")));
        game = jobs.game;
    }

    @Test
    public void fileLogWritesOnlyWhileEnabled() throws Exception {
        File file = new File(game.getFilesDir(), DTFileLog.FILE_NAME);
        platform.doExtra("DTFileLog", "before");
        // A log sent before enabling must not even create the file.
        assertTrue(!file.exists());
        platform.doExtra("DTFileLogEnable", "true");
        platform.doExtra("DTFileLog", "level 3 loaded");
        platform.doExtra("DTFileLogEnable", "false");
        platform.doExtra("DTFileLog", "after");
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The whole file has to be exactly one line made of a date, a time, "Lua: " and the
        // message, so neither "before" nor "after" was written.
        assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ Lua: level 3 loaded\n"));
    }

    @Test
    public void copyStringReachesClipboard() {
        assertTrue(DGame.copyStringToSystem("code-7781"));
        // Idling runs whatever the copy posted to the main looper before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-7781", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deepLinkQueryAndBuglyLog() {
        assertEquals("invite=42&src=mail", DGameShare.DeepLinkQuery);
        LilithPlatform.LogToBugly("battle", "nil value");
        // The last entry of GameAgent.REPORTS is compared, so earlier reports from the game's
        // start do not matter.
        assertEquals("postException 6 DG-Log battle nil value",
                GameAgent.REPORTS.get(GameAgent.REPORTS.size() - 1));
    }
}
