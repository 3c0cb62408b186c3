package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.LilithPlatform;
import org.cocos2dx.sdk.DTConfigure;
import org.cocos2dx.sdk.DTPlatform;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sh.lilith.dgame.DGameMainActivity;
import stubs.server.StubServer;

/** Rule of the job tests: the server stand-in for each test, and the game started as a fresh process starts it. */
public final class Jobs extends ExternalResource {
    public StubServer server;
    public DGameMainActivity game;
    public DTPlatform platform;

    @Override
    protected void before() throws Exception {
        Cocos2dxLuaJavaBridge.CALLS.clear();
        server = StubServer.start();
    }

    @Override
    protected void after() {
        try {
            if (StubServer.get() != null) {
                StubServer.get().shutdown();
            }
        } catch (IOException slowConnection) {
            // the socket is closed; a connection thread still ending does not matter to the next test
        }
    }

    /** Launches the game activity (intent may be null); Lua's platform object is then {@link #platform}. */
    public DTPlatform startGame(Intent intent) throws Exception {
        field(LilithPlatform.class, "isInitialized").set(null, false);
        game = Robolectric.buildActivity(DGameMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return platform = DTConfigure.getInstance().getPlatform();
    }

    /** Lua's {@code doExtra sdkInit} in the started game, the agreement accepted, until SDKInit reaches Lua. */
    public void initSdk() throws Exception {
        UserAgreementStateStore.INSTANCE.setUserAccepted("user_agreement", 1, true);
        platform.doExtra("sdkInit", "");
        waitFor("SDKInit", () -> lua("SDKInit") != null);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Idles the main looper until cond holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The last value Lua got for fn, or null. */
    public static String lua(String fn) {
        shadowOf(Looper.getMainLooper()).idle();
        String last = null;
        synchronized (Cocos2dxLuaJavaBridge.CALLS) {
            for (String[] c : Cocos2dxLuaJavaBridge.CALLS) {
                if (c[0].equals(fn)) {
                    last = c[1];
                }
            }
        }
        return last;
    }
}
