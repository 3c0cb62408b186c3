// Stand-in for Bugly's game agent (not on Maven Central): com.tencent.bugly.agent.GameAgent.
package com.tencent.bugly.agent;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends nothing: each call is logged, printed and recorded in REPORTS, so runs and tests see
 * what the game reported.
 */
public class GameAgent {
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());

    public static void initCrashReport(String appId, boolean isDebug) {
        record("initCrashReport " + appId + " debug=" + isDebug);
    }

    public static void postException(int category, String name, String reason, String stackTrace, boolean quitProgram) {
        record("postException " + category + " " + name + " " + reason + " " + stackTrace);
    }

    private static void record(String line) {
        REPORTS.add(line);
        Log.i("GameAgent", line);
        System.out.println("[Bugly] " + line);
    }
}
