package com.galnotra.sdk.base.network;

import com.galnotra.sdk.common.util.LLog;

/**
 * Records the time of each request (connect, upload and wait for the headers).
 */
public final class NetworkRequestMonitor {
    private static final String TAG = "NetworkMonitor";
    /** Requests slower than this are reported remotely. */
    static final long SLOW_REQUEST_MILLIS = 3000;

    private NetworkRequestMonitor() {
    }

    public static void sendNetworkMonitorLog(long spentMillis, String url) {
        LLog.d(TAG, "request " + url + " took " + spentMillis + " ms");
        if (spentMillis > SLOW_REQUEST_MILLIS) {
            LLog.reportTraceLog(TAG, "slow request " + url + " took " + spentMillis + " ms");
        }
    }
}
