package com.galnotra.sdk.common.util;

import android.util.Log;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.report.ReporterCenter;
import com.galnotra.sdk.common.constant.LLHLogLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK log. Local output is gated by the debug flag and level; {@code re},
 * {@code reportTraceLog} and {@code uploadLogWithParams} also send the entry to the client-log
 * endpoint (through {@link ReporterCenter}) when it is at or above the SLS level.
 */
public final class LLog {
    private static final String DEFAULT_TAG = "LilithSDK";
    /** Client-log type of the entries sent by re / reportTraceLog. */
    public static final String SDK_LOG_TYPE = "sdk_log";

    private static volatile boolean debug = false;
    private static volatile int minLevel = LLHLogLevel.VERBOSE.getPriority();
    private static volatile int slsLevel = LLHLogLevel.ERROR.getPriority();

    /** One background thread sends the entries in order. */
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lilith-sdk-log");
        t.setDaemon(true);
        return t;
    });
    /** Set while an entry is being sent, so the send's own failure logs are not sent again. */
    private static final ThreadLocal<Boolean> SENDING = new ThreadLocal<>();

    private LLog() {
    }

    /** Debug on: entries at or above minLevel are printed. Debug off: warnings and errors only. */
    public static void setDebug(boolean enabled, LLHLogLevel level) {
        debug = enabled;
        if (level != null) {
            minLevel = level.getPriority();
        }
    }

    /** Remote entries below this priority (android.util.Log values) are not sent. */
    public static void setSLSLogLevel(int level) {
        slsLevel = level;
    }

    private static boolean printable(int priority) {
        return priority >= (debug ? minLevel : Log.WARN);
    }

    private static void print(int priority, String tag, String msg, Throwable tr) {
        if (!printable(priority)) {
            return;
        }
        String text = String.valueOf(msg);
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
    }

    public static void d(String msg) {
        print(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        print(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    /** An error that is also sent to the client-log endpoint. */
    public static void re(String tag, String msg) {
        re(tag, msg, null);
    }

    public static void re(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
        upload(Log.ERROR, tag, tr == null ? msg : msg + " " + tr);
    }

    /** A trace entry that is also sent to the client-log endpoint. */
    public static void reportTraceLog(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
        upload(Log.INFO, tag, msg);
    }

    /** Sends the parameters as a client log of the given category. */
    public static void uploadLogWithParams(String tag, String category, Map<String, String> params, boolean immediately) {
        print(Log.INFO, tag, category + " " + params, null);
        Map<String, String> content = params == null ? new HashMap<>() : new HashMap<>(params);
        content.put("tag", String.valueOf(tag));
        send(category, content);
    }

    private static void upload(int priority, String tag, String msg) {
        if (priority < slsLevel) {
            return;
        }
        Map<String, String> content = new HashMap<>();
        content.put("level", String.valueOf(priority));
        content.put("tag", String.valueOf(tag));
        content.put("msg", String.valueOf(msg));
        send(SDK_LOG_TYPE, content);
    }

    private static void send(final String type, final Map<String, String> content) {
        if (Boolean.TRUE.equals(SENDING.get()) || SDKRuntime.getInstance().getApplicationContext() == null) {
            return;
        }
        UPLOADER.execute(() -> {
            SENDING.set(Boolean.TRUE);
            try {
                ReporterCenter.getInstance().sendClientLog(type, content);
            } catch (RuntimeException e) {
                Log.w(DEFAULT_TAG, "log upload failed: " + e);
            } finally {
                SENDING.set(null);
            }
        });
    }
}
