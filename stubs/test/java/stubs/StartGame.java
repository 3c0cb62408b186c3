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
import android.widget.EditText;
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

import stubs.server.AccountRoutes;
import stubs.server.StubServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * showing that text in the top dialog or activity, "type <hint>=<text>" puts the text into the top
 * screen's input field with that hint ("{code:<account>}" in it is the last code the server stand-in
 * sent to that account), "wait <ms>" lets time pass. After each step the top screen is printed again
 * when its visible texts changed.
 * -Dsettle=ms (default 1500): quiet time that ends a step; -Dlog=all prints every log line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    private final List<Activity> opened = new ArrayList<>();
    private final Map<Object, List<String>> printed = new IdentityHashMap<>();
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
                Object top = screens().get(0);
                if (!texts(decor(top)).equals(printed.get(top))) {
                    print(top);
                }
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
        if (name.equals("type")) {
            type(rest);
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
            print(dialogs.get(dialogsSeen));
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
        print(activity);
    }

    /** Prints a dialog or activity with its visible texts, and remembers them. */
    private void print(Object screen) {
        List<String> texts = texts(decor(screen));
        printed.put(screen, texts);
        System.out.println("   [" + (screen instanceof Dialog ? "dialog" : "activity") + "] "
                + screen.getClass().getName() + " " + texts);
    }

    /** The showing dialogs, then the open activities, the top one first. */
    private List<Object> screens() {
        List<Object> screens = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                screens.add(dialogs.get(i));
            }
        }
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isFinishing()) {
                screens.add(opened.get(i));
            }
        }
        return screens;
    }

    private static View decor(Object screen) {
        return screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView()
                : ((Activity) screen).getWindow().getDecorView();
    }

    private void click(String text) {
        for (Object screen : screens()) {
            ArrayList<View> found = new ArrayList<>();
            decor(screen).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view.isShown() && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
                    view.performClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no view shows \"" + text + "\"");
    }

    /** "hint=text": sets the text of the top screen's visible input field with that hint. */
    private void type(String step) {
        String[] parts = step.split("=", 2);
        String hint = parts[0].trim();
        String text = Pattern.compile("\\{code:([^}]*)}").matcher(parts.length > 1 ? parts[1] : "").replaceAll(
                code -> Matcher.quoteReplacement(Objects.toString(AccountRoutes.lastCode(code.group(1)), "")));
        for (View view : shown(decor(screens().get(0)), new ArrayList<>())) {
            if (view instanceof EditText && hint.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("no field hints \"" + hint + "\"");
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View view : shown(root, new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            } else if (view instanceof WebView) {
                out.add("web:" + ((WebView) view).getUrl());
            }
        }
        return out;
    }

    /** The visible views under view (itself first), depth first. */
    private static List<View> shown(View view, List<View> out) {
        if (view.getVisibility() == View.VISIBLE) {
            out.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    shown(group.getChildAt(i), out);
                }
            }
        }
        return out;
    }
}
