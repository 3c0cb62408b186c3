package com.galnotra.sdk.common.util;

import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.report.ReporterCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Login-funnel client logs: each login request and each login result. Credentials are never
 * logged; the logs are sent off the calling thread.
 */
public final class CommonReportUtils {

    private static final String[] REQUEST_KEYS = {"type", "auth_type", "session_id"};

    private CommonReportUtils() {
    }

    public static void sendLoginRequestLog(Map<String, String> request) {
        Map<String, String> content = new HashMap<>();
        if (request != null) {
            for (String key : REQUEST_KEYS) {
                if (request.containsKey(key)) {
                    content.put(key, request.get(key));
                }
            }
        }
        send("login_request", content);
    }

    public static void sendLoginResultLog(int sessionId, int loginType, int errCode) {
        Map<String, String> content = new HashMap<>();
        content.put("session_id", String.valueOf(sessionId));
        content.put("login_type", String.valueOf(loginType));
        content.put("err_code", String.valueOf(errCode));
        send("login_result", content);
    }

    private static void send(final String type, final Map<String, String> content) {
        ThreadManager.getInstance().getShortTaskExecutor().execute(
                () -> ReporterCenter.getInstance().sendClientLog(type, content));
    }
}
