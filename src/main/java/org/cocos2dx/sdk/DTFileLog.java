package org.cocos2dx.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Game log: every line goes to logcat; while writing is enabled (Lua sends
 * doExtra("DTFileLogEnable","true")) each line is also appended, with a time stamp, to
 * DTFileLog.log in the app's files directory. Writing starts disabled.
 */
public class DTFileLog {
    static final String FILE_NAME = "DTFileLog.log";

    private static volatile boolean writeEnabled = false;

    public static void setWriteEnabled(boolean enabled) {
        writeEnabled = enabled;
    }

    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
        if (!writeEnabled) {
            return;
        }
        Context context = DTConfigure.getInstance().getContext();
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (DTFileLog.class) {
            try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
                writer.write(time + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                android.util.Log.e("DTFileLog", "write failed", e);
            }
        }
    }
}
