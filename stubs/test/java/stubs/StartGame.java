// Stand-in for a device and the game's Lua side: the start harness (test scope).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.sdk.DTConfigure;
import org.cocos2dx.sdk.DTPlatform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.dgame.DGame;
import sh.lilith.dgame.DGameMainActivity;
import sh.lilith.dgame.SplashScreenActivity;

/**
 * Starts the server stand-in (stubs.server.StubServer), launches SplashScreenActivity, lets it hand over
 * to DGameMainActivity, then performs each call of -Dcalls (separated by ";;") as the Lua side
 * would, and prints what came back: returned values, calls that reached Lua ("[Lua] ..." printed by
 * the bridge stand-in), activities and dialogs that opened (class and visible texts), toasts and the
 * platform's log lines.
 *
 * Run: mvn -q test -Dtest=StartGame -Dcalls='doExtra sdkInit;;openLoginCenter;;getParam appId'
 * A call is "method arg...": a public method of the platform object (DTConfigure.getInstance()
 * .getPlatform(), a LilithPlatform), else a public static method of DGame or DTPlatform; the last
 * argument takes the rest of the line (JSON may hold spaces). Also: "click <text>" clicks the view
 * showing that text in the top dialog or activity, "wait <ms>" lets time pass.
 * -Dsettle=ms (default 1500): quiet time that ends a step; -Dlog=all prints every log line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    private final List<Activity> opened = new ArrayList<>();
    private int dialogsSeen;
    private int toastsSeen;
    private int logsSeen;
    private int luaSeen;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            show(splash);
            settle(2500);
            if (opened.stream().noneMatch(a -> a instanceof DGameMainActivity)) {
                throw new AssertionError("the splash screen did not hand over to DGameMainActivity");
            }
            DTPlatform platform = DTConfigure.getInstance().getPlatform();
            System.out.println("== platform " + platform.getClass().getName()
                    + ", notch height " + DTPlatform.getNotchHeight());
            String calls = System.getProperty("calls", "");
            for (String call : calls.startsWith("${") ? new String[0] : calls.split(";;")) {
                if (call.trim().isEmpty()) {
                    continue;
                }
                System.out.println("== " + call.trim());
                try {
                    perform(platform, call.trim());
                } catch (Throwable t) {
                    System.out.println("   !! " + t);
                    t.printStackTrace(System.out);
                }
                settle(0);
            }
            System.out.println("== done: " + Cocos2dxLuaJavaBridge.CALLS.size() + " calls reached Lua");
        } finally {
            server.shutdown();
        }
    }

    private void perform(DTPlatform platform, String call) throws Exception {
        String[] parts = call.split("\\s+", 2);
        String name = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        if (name.equals("wait")) {
            settle(Long.parseLong(rest.trim()));
            return;
        }
        if (name.equals("click")) {
            click(rest.trim());
            return;
        }
        int words = rest.isEmpty() ? 0 : rest.split("\\s+").length;
        Method chosen = null;
        for (Class<?> owner : new Class<?>[]{platform.getClass(), DGame.class, DTPlatform.class}) {
            for (Method m : owner.getMethods()) {
                if (!m.getName().equals(name) || owner != platform.getClass() && !Modifier.isStatic(m.getModifiers())
                        || !Arrays.asList(String.class, boolean.class, int.class).containsAll(Arrays.asList(m.getParameterTypes()))) {
                    continue;
                }
                int n = m.getParameterCount();
                if (chosen == null || (n >= words ? chosen.getParameterCount() < words || n < chosen.getParameterCount()
                        : chosen.getParameterCount() < n)) {
                    chosen = m;
                }
            }
            if (chosen != null) {
                break;
            }
        }
        if (chosen != null) {
            // The fewest-argument form that takes every word, else the one taking most; the last
            // argument takes the rest of the line, missing ones are "".
            Class<?>[] types = chosen.getParameterTypes();
            String[] args = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String arg = i < args.length ? args[i] : "";
                values[i] = types[i] == boolean.class ? Boolean.parseBoolean(arg)
                        : types[i] == int.class ? Integer.parseInt(arg) : arg;
            }
            Object result = chosen.invoke(Modifier.isStatic(chosen.getModifiers()) ? null : platform, values);
            if (chosen.getReturnType() != void.class) {
                System.out.println("   => " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no such call: " + name);
    }

    /** Runs the main looper, letting the fake clock follow real time, until nothing new happens. */
    private void settle(long atLeastMs) throws InterruptedException {
        long quietMs = Long.getLong("settle", 1500L);
        long start = System.currentTimeMillis();
        long lastChange = start;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (report()) {
                lastChange = System.currentTimeMillis();
            }
            long now = System.currentTimeMillis();
            if (now - start >= atLeastMs && now - lastChange >= quietMs || now - start > 60000) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Prints what is new since the last look; true if anything was. */
    private boolean report() {
        boolean changed = false;
        if (Cocos2dxLuaJavaBridge.CALLS.size() != luaSeen) {
            luaSeen = Cocos2dxLuaJavaBridge.CALLS.size();
            changed = true;
        }
        boolean all = "all".equals(System.getProperty("log"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (all || Arrays.asList("Lilith", "DGame", "DTPlatform", "GameAgent").contains(item.tag)) {
                System.out.println("   [log " + item.tag + "] " + item.msg);
            }
        }
        if (ShadowToast.shownToastCount() != toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            System.out.println("   [dialog] " + dialog.getClass().getName() + " " + texts(dialog.getWindow().getDecorView()));
            changed = true;
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            launch(started);
            changed = true;
        }
        return changed;
    }

    private void launch(Intent intent) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (cls == null) {
            System.out.println("   [intent] " + intent);
            return;
        }
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent)
                    .setup().get();
            show(activity);
        } catch (Throwable t) {
            System.out.println("   [activity] " + cls + " failed to open: " + t);
        }
    }

    private void show(Activity activity) {
        opened.add(activity);
        System.out.println("   [activity] " + activity.getClass().getName() + " "
                + texts(activity.getWindow().getDecorView()));
    }

    private void click(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        List<View> roots = new ArrayList<>();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isFinishing()) {
                roots.add(opened.get(i).getWindow().getDecorView());
            }
        }
        for (View root : roots) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view.isShown() && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
                    view.performClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no view shows \"" + text + "\"");
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            out.add("web:" + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
