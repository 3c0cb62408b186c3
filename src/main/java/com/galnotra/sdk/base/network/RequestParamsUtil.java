/*
 * Turns a parameter map into a form-encoded string, optionally after merging the common fields
 * through the wrapper that HttpsEngine currently holds.
 */
package com.galnotra.sdk.base.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form encoding of request parameters ({@code k=v&k2=v2}, UTF-8), for a POST body or a query.
 */
public final class RequestParamsUtil {
    private RequestParamsUtil() {
    }

    public static String buildRequestParams(Map<String, String> params) {
        return buildRequestParams(params, true);
    }

    /** @param isParamWithCommonParam pass the map through HttpsEngine's RequestParamsWrapper first */
    public static String buildRequestParams(Map<String, String> params, boolean isParamWithCommonParam) {
        Map<String, String> all = params;
        // With no wrapper set, the caller's map is used as given.
        if (isParamWithCommonParam) {
            RequestParamsWrapper wrapper = HttpsEngine.getInstance().getRequestParamsWrapper();
            if (wrapper != null) {
                all = wrapper.wrapRequestParams(params);
            }
        }
        // Null or empty input gives an empty string, never null.
        if (all == null || all.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            // Entries with a null key are dropped; a null value is sent as empty, e.g. {a=null}
            // gives "a=".
            if (e.getKey() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Form encoding turns a space into "+", e.g. "a b" becomes "a+b"; pair order follows
            // the map's iteration order.
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not occur
            // in practice.
            throw new IllegalStateException(e);
        }
    }
}
