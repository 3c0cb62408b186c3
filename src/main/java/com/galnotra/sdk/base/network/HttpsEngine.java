/*
 * Sends the SDK's HTTP and HTTPS requests through HttpURLConnection from one process-wide
 * instance. Public entry points build a URL from host, port, path and encoded parameters, then
 * hand it to private workers. Each worker opens a connection, writes an optionally gzipped body,
 * reads the reply as text, and either reports to an HttpRequestListener or returns a Response.
 * Every worker runs on the calling thread and calls the listener before it returns, including
 * those named Async. Most workers retry a failed attempt by calling themselves against another
 * entry of the configured host list. The current entry is shared through hostIndex, which
 * changeHostIndex advances, and through finalHostUrl, which getFinalHost fills. The purchase path
 * also sleeps between retries.
 */
package com.galnotra.sdk.base.network;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.LifeCycleInterface;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.common.constant.ServerConstants;
import com.galnotra.sdk.common.util.LLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * https连接类，包括同步和异步访问方式
 *
 */
public class HttpsEngine implements LifeCycleInterface {

    private static final int PURCHASE_RETRY_COUNT = 10;

    /**
     * Threshold on the remaining retry count in retrySleepAndGetUrl: below 10 the purchase path
     * waits PURCHASE_RETRY_FINAL_TIME, and at 10 or more it waits PURCHASE_NORMAL_RETRY_TIME.
     */
    private static final int PURCHASE_RETRY_FINAL_COUNT = 10;

    /**
     * Purchase retry delay in milliseconds while retryNum is at least PURCHASE_RETRY_FINAL_COUNT.
     */
    private static final int PURCHASE_NORMAL_RETRY_TIME = 1000 * 5;

    /**
     * Purchase retry delay of 30 s, applied once fewer than PURCHASE_RETRY_FINAL_COUNT retries
     * remain.
     */
    private static final int PURCHASE_RETRY_FINAL_TIME = 1000 * 30;

    /**
     * Longer connect and read timeouts (8 s and 50 s) that the purchase worker uses for every
     * attempt between its first and its last.
     */
    private static final int CONNECTION_TIMEOUT_RETRY = 1000 * 8;

    private static final int READ_TIMEOUT_RETRY = 1000 * 50;

    private static final String TAG = "HttpsEngine";

    /**
     * Default timeouts of 5 s to connect and 10 s to read. Most workers use them, and so do the
     * retries launched from the timeout-taking and two-second variants.
     */
    private static final int CONNECTION_TIMEOUT = 1000 * 5;

    private static final int READ_TIMEOUT = 1000 * 10;

    /**
     * Host last produced by getFinalHost, with scheme strings removed. It is static so
     * getFinalHostUrl can read it without the instance. It stays an empty string until
     * getFinalHost first sees a non-empty host list.
     */
    private static String finalHostUrl = "";

    /**
     * Position in getHostList() that getFinalHost reads. Only changeHostIndex writes it, and only
     * ever forward, stopping at the last entry. Because nothing here lowers it, a host switch made
     * by one request also applies to every later request on this singleton.
     */
    private int hostIndex = 0;
    private RequestParamsWrapper requestParamsWrapper;

    {
        // Runs before the constructor, so getRequestParamsWrapper returns a non-null
        // EmptyRequestParamsWrapper until setRequestParamsWrapper replaces it.
        requestParamsWrapper = new EmptyRequestParamsWrapper();
    }

    /**
     * The holder idiom lets the JVM create INSTANCE lazily, exactly once, on the first getInstance
     * call; class initialization makes that creation thread-safe without locks.
     */
    private static class SingletonHolder {
        private static final HttpsEngine INSTANCE = new HttpsEngine();
    }

    public static HttpsEngine getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so getInstance is the only way to get an engine, which keeps hostIndex shared by
     * every caller.
     */
    private HttpsEngine() {

    }

    public RequestParamsWrapper getRequestParamsWrapper() {
        return requestParamsWrapper;
    }

    public void setRequestParamsWrapper(RequestParamsWrapper requestParamsWrapper) {
        this.requestParamsWrapper = requestParamsWrapper;
    }

    /**
     * Writes params as text in the platform default charset, then closes the writer, which also
     * closes the connection's output stream so the body is complete before the response is read.
     * Empty params or a null stream write nothing, which leaves a POST with an empty body. Write
     * errors are only logged, so the caller still goes on to read a response for a partly sent
     * body.
     */
    private void writeStringToStream(String params, OutputStream ouputStream) {
        if (TextUtils.isEmpty(params) || ouputStream == null) {
            return;
        }

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ouputStream));

        try {
            writer.write(params);
            writer.flush();
        } catch (Exception e) {
            LLog.w(TAG, "writeStringToStream:", e);
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                LLog.w(TAG, "writeStringToStream:", e);
            }
        }
    }

    /**
     * Same contract as writeStringToStream, but the text is gzip-compressed. flush alone does not
     * finish a gzip stream; the close in finally writes the gzip trailer, and without it the
     * server would receive a truncated stream.
     */
    private void writeStringToStreamWithGzip(String params, OutputStream ouputStream) {
        if (TextUtils.isEmpty(params) || ouputStream == null) {
            return;
        }

        BufferedWriter writer = null;

        try {
            // Built inside the try because the GZIPOutputStream constructor writes the gzip header
            // and can throw IOException; in that case writer stays null and the close is skipped.
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(ouputStream)));
            writer.write(params);
            writer.flush();
        } catch (Exception e) {
            LLog.w(TAG, "writeStringToStreamWithGzip:", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    LLog.w(TAG, "writeStringToStreamWithGzip:", e);
                }
            }
        }
    }

    /**
     * Reads the body line by line and joins the lines with no separators, so a body of "a\nb"
     * comes back as "ab". It returns null for a null stream or a read error and "" for an empty
     * body, and the reader is closed in every case.
     */
    private String handleInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();

        try {
            String readLine = null;
            while ((readLine = reader.readLine()) != null) {
                response.append(readLine);
            }
        } catch (Exception e) {
            LLog.re(TAG, "handleInputStream:", e);
            return null;
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                LLog.w(TAG, "handleInputStream:", e);
            }
        }

        return response.toString();
    }

    /**
     * Worker that applies caller-supplied timeouts to the first attempt only. On a non-2xx code or
     * an exception with retries left, it rebuilds the URL on getFinalHost() without calling
     * changeHostIndex. The first retry therefore goes to the host at the current hostIndex, which
     * may be the one that just failed. Retries then continue in the six-argument overload with
     * CONNECTION_TIMEOUT and READ_TIMEOUT. Returns true once a response code was handled, and
     * false on bad input, no network, or a final exception.
     */
    private boolean postHttpRequestAsync(URL url, String urlParams, Bundle extra, HttpRequestListener listener,
                                         int retryNum, int connectionTimeout, int readTimeout, boolean urlParamsZip) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        // Recursive calls pass retryNum - 1 only while retryNum is above zero, so this check only
        // rejects negative input from callers; the listener is not told.
        if (url == null || retryNum < 0) {
            return false;
        }

        // Checked before a connection is opened; with no network the listener gets code -2 with a
        // null exception, and nothing is retried.
        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        // Start time for the monitor log. The measured span covers opening the connection,
        // uploading the body and waiting for the status line.
        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // An empty Accept-Encoding value tells the server that only the identity encoding is
            // acceptable, so handleInputStream can read the body as plain text.
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);

            // Asking for the output stream opens the connection and commits the method and
            // headers, so every setRequest* call must come before this point or it throws
            // IllegalStateException.
            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();

            // Blocks until the status line arrives or the read timeout expires. An I/O failure
            // here goes to the catch and is treated as a retryable exception.
            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            // Reached only after a status line was received, so attempts that fail to connect are
            // never reported to NetworkRequestMonitor.
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            // Only 200 and 206 count as success; any other code, including other 2xx codes such as
            // 204, takes the failure branch and may trigger a retry.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    // The body is read only when a listener exists. onSuccess runs inside the try,
                    // so an exception it throws lands in the catch below and is handled like a
                    // network error. That can re-send the request, or call onFail after onSuccess.
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }

            } else {
                // The retry keeps protocol, port and file (path plus query) and swaps only the
                // host.
                if (retryNum > 0) {
                    URL newUrl = null;
                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());

                    return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
                }

                // 把失败的url通知一下
                onHttpRequestFailed(url, responseCode);

                if (listener != null) {
                    listener.onFail(responseCode, null, extra);
                }

            }
            // 请求已完成（无论响应码如何）
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync : url = " + url + ", exception = " + e);

            // Each retry is a recursive call, so the call depth grows with retryNum, and this
            // attempt's finally, which disconnects the connection, runs only after the whole chain
            // returns.
            if (retryNum > 0) {
                URL newUrl = null;
                newUrl = new URL(
                        url.getProtocol(),
                        getFinalHost(),
                        url.getPort(),
                        url.getFile());
                return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
            } else {
                if (listener != null){
                    // With no retries left, the exception is passed to onFail together with code
                    // 30990001.
                    listener.onFail(30990001, e, extra);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * Encodes params through RequestParamsUtil.buildRequestParams with the isParamWithCommonParam
     * flag and always uses https. An exception while building the URL or the params is reported as
     * code -1, while the other wrappers report 30990001.
     */
    private boolean postHttpsRequestAsync(String host, int port, String path, Map<String, String> params,
                                          Bundle extra, HttpRequestListener listener, int retryNum,
                                          int connectionTimeout, int readTimeout, boolean isParamWithCommonParam) {

        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("https", host, port, path);
            String urlParams = RequestParamsUtil.buildRequestParams(params, isParamWithCommonParam);
            return postHttpRequestAsync(url, urlParams, extra, listener, retryNum, connectionTimeout,
                    readTimeout, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsync:", e);

            if (listener != null) {
                listener.onFail(-1, e, extra);
            }
        }

        return false;

    }

    /**
     * Main retrying POST worker, using the fixed 5 s connect and 10 s read timeouts. On a non-2xx
     * code or an exception with retries left, it disconnects, advances hostIndex and calls itself
     * on the new host with retryNum - 1. Only the last attempt logs the failed URL and notifies
     * the listener. Example with three hosts, hostIndex 0 and retryNum 2: attempts go to the given
     * host, then list[1], then list[2], after which onFail receives the last status code.
     */
    private boolean postHttpRequestAsync(URL url, String urlParams, Bundle extra,
                                         HttpRequestListener listener, int retryNum, boolean urlParamsZip) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        if (url == null || retryNum < 0) {
            return false;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);

            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }

            } else {
                if (retryNum > 0) {
                    URL newUrl = null;
                    // changeHostIndex disconnects this connection now; the finally below calls
                    // disconnect on it again once the retry chain returns.
                    changeHostIndex(connection);
                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());

                    return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
                }

                // 把失败的url通知一下
                onHttpRequestFailed(url, responseCode);

                if (listener != null) {
                    listener.onFail(responseCode, null, extra);
                }

            }
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync : url = " + url + ", exception = " + e);

            if (retryNum > 0) {
                URL newUrl = null;
                changeHostIndex(connection);
                newUrl = new URL(
                        url.getProtocol(),
                        getFinalHost(),
                        url.getPort(),
                        url.getFile());
                return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
            } else {
                if (listener != null) {
                    listener.onFail(30990001, e, extra);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * Sends exactly once: retryNum is only checked for being negative and never counts down.
     * Failures never call onHttpRequestFailed. A non-2xx code reaches onFail with that code, and
     * an exception reaches onFail with 30990003, which sets it apart from the 30990001 of the
     * retrying workers.
     */
    private boolean postHttpRequestAsyncNoRetry(URL url, String urlParams, Bundle extra,
                                                HttpRequestListener listener, int retryNum, boolean urlParamsZip) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        if (url == null || retryNum < 0) {
            return false;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);

            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }

            } else if (listener != null) {
                listener.onFail(responseCode, null, extra);
            }
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync : url = " + url + ", exception = " + e);

            if (listener != null) {
                listener.onFail(30990003, e, extra);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * Same flow as the six-argument postHttpRequestAsync, plus a Content-Type of application/json.
     * Retries call this method again, so every attempt keeps the JSON header.
     */
    private boolean postHttpJsonRequestAsync(URL url, String urlParams, Bundle extra,
                                             HttpRequestListener listener, int retryNum, boolean urlParamsZip) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        if (url == null || retryNum < 0) {
            return false;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);

            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }

            } else {
                if (retryNum > 0) {
                    URL newUrl = null;
                    changeHostIndex(connection);
                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());
                    return postHttpJsonRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
                }

                // 把失败的url通知一下
                onHttpRequestFailed(url, responseCode);

                if (listener != null) {
                    listener.onFail(responseCode, null, extra);
                }

            }
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync : url = " + url + ", exception = " + e);

            if (retryNum > 0) {
                URL newUrl = null;
                changeHostIndex(connection);
                newUrl = new URL(
                        url.getProtocol(),
                        getFinalHost(),
                        url.getPort(),
                        url.getFile());
                return postHttpJsonRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
            } else {
                if (listener != null) {
                    listener.onFail(30990001, e, extra);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * Purchase worker, started with retryNum 20 by postHttpsRequestAsyncPurchase. An exception is
     * retried by calling this method again after retrySleepAndGetUrl has waited. A non-2xx status
     * instead hands off to the six-argument postHttpRequestAsync, which retries without sleeping
     * and uses the default timeouts.
     */
    private boolean postHttpRequestAsyncPurchase(URL url, String urlParams, Bundle extra,
                                                 HttpRequestListener listener, int retryNum, boolean urlParamsZip) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        if (url == null || retryNum < 0) {
            return false;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            // 首次请求与最后一次请求用普通超时，中间的重试用更长的超时
            if (retryNum <= 0 || retryNum == 20) {
                // Comparing with 20 matches the start value set in postHttpsRequestAsyncPurchase;
                // a different start value would make the first attempt use the longer retry
                // timeouts.
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
            } else {
                // Attempts between the first and the last wait up to 8 s to connect and up to 50 s
                // to read.
                connection.setConnectTimeout(CONNECTION_TIMEOUT_RETRY);
                connection.setReadTimeout(READ_TIMEOUT_RETRY);
            }

            connection.setDoOutput(true);

            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }
            } else {
                if (retryNum > 0) {
                    URL newUrl = null;
                    changeHostIndex(connection);
                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());

                    // After an HTTP error the remaining attempts run in the generic worker, so
                    // they neither sleep nor use the purchase timeouts.
                    return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
                }

                // 把失败的url通知一下
                onHttpRequestFailed(url, responseCode);

                if (listener != null) {
                    listener.onFail(responseCode, null, extra);
                }

            }
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsyncPurchase: url = " + url + ", exception = " + e);

            // Every exception is logged with the request body and code 0 before the retry decision
            // is made.
            onHttpRequestFailed(url, 0, urlParams);

            if (retryNum > 0) {
                // The first failing attempt (retryNum 20) reports onFail at once while retries
                // continue. The listener can therefore see onFail and later onSuccess, or onFail
                // twice when every attempt throws.
                if (retryNum == 20) {
                    if (listener != null) {
                        listener.onFail(30990001, e,extra);
                    }
                }
                // Sleep total when every attempt throws: retryNum 20 down to 10 gives 11 waits of
                // 5 s (55 s), and 9 down to 1 gives 9 waits of 30 s (270 s). That is 325 s of
                // sleeping plus the timeouts, all on the calling thread.
                return postHttpRequestAsyncPurchase(retrySleepAndGetUrl(retryNum, url), urlParams,
                        extra, listener, retryNum - 1, urlParamsZip);
            } else {
                if (listener != null) {
                    listener.onFail(30990001, e,extra);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * A null result from NetworkUtil for the SDK context counts as offline; any non-null result
     * lets the request go ahead.
     */
    private static boolean isNetworkUnavailable() {
        return NetworkUtil.getNetworkInfo(SDKConfig.INSTANCE.getContext()) == null;
    }

    /**
     * Blocks the calling thread, for 30 s when retryNum is below PURCHASE_RETRY_FINAL_COUNT and
     * for 5 s otherwise. An interrupt ends the wait early and is only printed, so the retry still
     * happens and the interrupt flag stays cleared. Afterwards it advances hostIndex, with no
     * connection to close, and rebuilds the URL on the new host.
     */
    private URL retrySleepAndGetUrl(int retryNum, URL url) throws MalformedURLException {
        try {
            if (retryNum < PURCHASE_RETRY_FINAL_COUNT) {
                Thread.sleep(PURCHASE_RETRY_FINAL_TIME);
            } else {
                Thread.sleep(PURCHASE_NORMAL_RETRY_TIME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        changeHostIndex(null);
        return new URL(
                url.getProtocol(),
                getFinalHost(),
                url.getPort(),
                url.getFile());
    }

    /**
     * Variant whose first attempt uses 2 s connect and read timeouts; its retries go to the
     * six-argument overload with the 5 s and 10 s defaults. postHttpRequestAsync with
     * needHostChanged calls it with retryNum 0, so on that path it sends once.
     */
    private boolean postHttpRequestAsync(URL url, String urlParams, Bundle extra,
                                         HttpRequestListener listener, int retryNum, boolean urlParamsZip, boolean needHostChanged) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        if (url == null || retryNum < 0) {
            return false;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(2 * 1000);
            connection.setReadTimeout(2 * 1000);
            connection.setDoOutput(true);

            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }

            } else {
                if (retryNum > 0) {
                    URL newUrl = null;
                    changeHostIndex(connection);
                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());

                    return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
                }

                // 把失败的url通知一下
                onHttpRequestFailed(url, responseCode);

                if (listener != null) {
                    listener.onFail(responseCode, null, extra);

                }

            }
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync : url = " + url + ", exception = " + e);

            if (retryNum > 0) {
                URL newUrl = null;
                changeHostIndex(connection);
                newUrl = new URL(
                        url.getProtocol(),
                        getFinalHost(),
                        url.getPort(),
                        url.getFile());
                return postHttpRequestAsync(newUrl, urlParams, extra, listener, retryNum - 1, urlParamsZip);
            } else {
                if (listener != null) {
                    listener.onFail(30990001, e, extra);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * Blocking POST that returns a Response instead of calling a listener. It returns null for a
     * null URL, a negative retryNum or no network. Each non-2xx code is logged before any retry.
     * After the last attempt, a status failure gives code -2 with no message or extra, so -2 here
     * means a failed status rather than a missing network. An exception gives 30990001 with the
     * exception. Only a success carries extra.
     */
    private Response postHttpRequestSync(URL url, String urlParams, Bundle extra,
                                         int retryNum, boolean urlParamsZip) throws MalformedURLException {

        HttpURLConnection connection = null;
        Response response = null;

        if (url == null || retryNum < 0) {
            return null;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            return null;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            OutputStream ouputStream = connection.getOutputStream();
            if (urlParamsZip) {
                writeStringToStreamWithGzip(urlParams, ouputStream);
            } else {
                writeStringToStream(urlParams, ouputStream);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                InputStream inputStream = connection.getInputStream();
                String responseMsg = handleInputStream(inputStream);

                response = new Response(responseCode, responseMsg, extra, null);
            } else {
                onHttpRequestFailed(url, responseCode);

                if (retryNum > 0) {
                    URL newUrl = null;
                    changeHostIndex(connection);
                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());

                    return postHttpRequestSync(newUrl, urlParams, extra, retryNum - 1, urlParamsZip);
                }

                response = new Response(-2, null, null, null);

            }
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestSync:", e);

            if (retryNum > 0) {
                URL newUrl = null;
                changeHostIndex(connection);
                newUrl = new URL(
                        url.getProtocol(),
                        getFinalHost(),
                        url.getPort(),
                        url.getFile());

                return postHttpRequestSync(newUrl, urlParams, extra, retryNum - 1, urlParamsZip);
            } else {
                response = new Response(30990001, null, null, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * GET worker: no body is written, so connect() opens the connection itself. Query parameters
     * travel inside url.getFile(), so retries on other hosts keep them. Unlike the POST workers,
     * it logs every failed status before deciding whether to retry.
     */
    private boolean getHttpRequestAsync(URL url, Bundle extra, HttpRequestListener listener,
                                        int retryNum) throws MalformedURLException {

        boolean gotResponse = false;
        HttpURLConnection connection = null;

        if (url == null || retryNum < 0) {
            return false;
        }

        final boolean networkUnavailable = isNetworkUnavailable();

        if (networkUnavailable) {
            if (listener != null) {
                listener.onFail(-2, null, extra);
            }

            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection
                    .setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();
            int responseCode = connection.getResponseCode();

            long networkSpentTime = System.currentTimeMillis() - currentTimeMillis;
            NetworkRequestMonitor.sendNetworkMonitorLog(networkSpentTime, url.toString());

            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (listener != null) {
                    InputStream inputStream = connection.getInputStream();
                    listener.onSuccess(responseCode, handleInputStream(inputStream), extra);
                }
            } else {
                // 把失败的url通知一下
                onHttpRequestFailed(url, responseCode);

                if (retryNum > 0) {
                    URL newUrl = null;
                    changeHostIndex(connection);

                    newUrl = new URL(
                            url.getProtocol(),
                            getFinalHost(),
                            url.getPort(),
                            url.getFile());

                    return getHttpRequestAsync(newUrl, extra, listener, retryNum - 1);
                }

                if (listener != null) {
                    listener.onFail(responseCode, null, extra);
                }

            }
            gotResponse = true;
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync : url = " + url + ", exception = " + e);

            if (retryNum > 0) {
                URL newUrl = null;
                changeHostIndex(connection);
                newUrl = new URL(
                        url.getProtocol(),
                        getFinalHost(),
                        url.getPort(),
                        url.getFile());

                return getHttpRequestAsync(newUrl, extra, listener, retryNum - 1);
            } else {
                if (listener != null) {
                    listener.onFail(30990001, e, extra);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gotResponse;
    }

    /**
     * Retries once per host-list entry, which gives size + 1 attempts. With three hosts and
     * hostIndex 0, attempts go to host, list[1], list[2] and list[2] again, because
     * changeHostIndex stops at the last index. A null host list throws inside the try and is
     * reported as 30990001.
     */
    private boolean postHttpsRequestAsync(String host, int port, String path, Map<String, String> params,
                                          Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("https", host, port, path);

            // 按主机列表长度重试
            int retryNum = getHostList().size();

            String urlParams = RequestParamsUtil.buildRequestParams(params);

            return postHttpRequestAsync(url, urlParams, extra, listener, retryNum, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsync:", e);

            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * Encodes params like the retrying wrapper but passes retryNum 0 to the single-shot worker, so
     * a failure goes straight to the listener.
     */
    private boolean postHttpsRequestAsyncNoRetry(String host, int port, String path, Map<String, String> params,
                                                 Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("https", host, port, path);
            String urlParams = RequestParamsUtil.buildRequestParams(params);

            return postHttpRequestAsyncNoRetry(url, urlParams, extra, listener, 0, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsync:", e);
            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * Like the host-list retrying wrapper, but the body comes from buildJsonParam. A null params
     * map throws there and is reported to the listener as 30990001.
     */
    private boolean postHttpsJsonRequestAsync(String host, int port, String path, Map<String, String> params,
                                              Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("https", host, port, path);

            int retryNum = getHostList().size();

            String urlParams = buildJsonParam(params);

            return postHttpJsonRequestAsync(url, urlParams, extra, listener, retryNum, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsync:", e);

            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    private boolean postHttpsJsonUrlRequestAsync(String host, int port, String path, Map<String, String> params,
                                                 Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            // 不需要重试主备切换
            return postHttpJsonRequestAsync(new URL("https", host, port, path),
                    buildJsonParam(params), extra, listener, 0, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsync:", e);
            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * Builds a JSON object from params. Only keys named in jsonIntArr whose values are non-empty
     * and all digits become numbers; every other value stays a string. Example: {total_fee=100,
     * order_id=42} gives {"total_fee":100,"order_id":"42"}. A value such as "-5" stays a string
     * because '-' is not a digit. A digit string too large for a long makes Long.parseLong throw;
     * the exception is printed and that key is left out. A null value removes its key, and a null
     * map throws NullPointerException to the caller.
     */
    public String buildJsonParam(Map<String, String> params) {
        String[] jsonIntArr = {
                "plat_type",
                "pay_type",
                "total_fee",
                "game_id",
                "app_id",
                "app_uid",
                "quantity",
                "unit_price", "exponent"
        };

        List<String> intIds = new ArrayList<String>(Arrays.asList(jsonIntArr));
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }

            try {
                if (!TextUtils.isEmpty(entry.getValue()) && TextUtils.isDigitsOnly(entry.getValue())
                        && intIds.contains(entry.getKey())) {
                    jsonObject.put(entry.getKey(), Long.parseLong(entry.getValue()));
                } else {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * Starts the purchase worker at retryNum 20, the value its timeout choice and its early onFail
     * compare against. Every callback receives a null extra.
     */
    private boolean postHttpsRequestAsyncPurchase(String host, int port, String path,
                                                  Map<String, String> params, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("https", host, port, path);

            int retryNum = 20;
            String urlParams = RequestParamsUtil.buildRequestParams(params);

            return postHttpRequestAsyncPurchase(url, urlParams, null, listener, retryNum, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsyncPurchase:", e);
            if (listener != null) {
                listener.onFail(30990001, e, null);
            }
        }

        return false;
    }

    /**
     * Takes an already encoded body and sends it once over https; urlParams is written as given,
     * and empty text gives an empty body.
     */
    public boolean postHttpsRequestAsync(String host, int port, String path, String urlParams,
                                         Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            URL url = new URL("https", host, port, path);
            int retryNum = 0;
            return postHttpRequestAsync(url, urlParams, extra, listener, retryNum, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpsRequestAsync:", e);
            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }
        return false;
    }

    /**
     * Plain http with retryNum 0, so one attempt and a direct onFail on any failure.
     */
    private boolean postHttpRequestAsync(String host, int port, String path, Map<String, String> params,
                                         Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("http", host, port, path);
            String urlParams = RequestParamsUtil.buildRequestParams(params);
            return postHttpRequestAsync(url, urlParams, extra, listener, 0, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync:", e);
            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * Sends once over http through the worker with two-second timeouts.
     */
    private boolean postHttpRequestAsync(String host, int port, String path, Map<String, String> params,
                                         Bundle extra, HttpRequestListener listener, boolean needHostChanged) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            URL url = new URL("http", host, port, path);
            String urlParams = RequestParamsUtil.buildRequestParams(params);
            return postHttpRequestAsync(url, urlParams, extra, listener, 0, false, needHostChanged);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync:", e);

            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    public boolean postHttpRequestAsync(String host, int port, String path, String urlParams,
                                        Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            URL url = new URL("http", host, port, path);
            return postHttpRequestAsync(url, urlParams, extra, listener, 0, false);
        } catch (Exception e) {
            LLog.re(TAG, "postHttpRequestAsync:", e);
            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * Exceptions from building the URL or the params are swallowed and null is returned. Callers
     * must therefore handle a null Response as well as one whose isSuccess is false.
     */
    private Response postHttpsRequestSync(String host, int port, String path, Map<String, String> params,
                                          Bundle extra, int retryCount) {

        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return null;
        }

        Response response = null;
        try {
            URL url = new URL("https", host, port, path);
            String urlParams = RequestParamsUtil.buildRequestParams(params);
            response = postHttpRequestSync(url, urlParams, extra, retryCount, false);
        } catch (Exception e) {
            LLog.w(TAG, "postHttpsRequestSync:", e);
        }

        return response;
    }

    public boolean getHttpsRequestAsync(String host, int port, String path, Map<String, String> params,
                                        Bundle extra, HttpRequestListener listener) {
        return getHttpsRequestAsync(host, port, path, params, extra, listener, 0);
    }

    /**
     * Appends the encoded params to path as a query string, leaving out '?' when the encoding is
     * empty. A negative retryCount returns false without calling the listener. A positive one
     * allows that many extra attempts on later hosts from the list.
     */
    public boolean getHttpsRequestAsync(String host, int port, String path, Map<String, String> params,
                                        Bundle extra, HttpRequestListener listener, int retryCount) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path) || retryCount < 0) {
            return false;
        }

        String urlParams = RequestParamsUtil.buildRequestParams(params);

        if (!TextUtils.isEmpty(urlParams)) {
            path += "?" + urlParams;
        }

        try {
            URL url = new URL("https", host, port, path);
            return getHttpRequestAsync(url, extra, listener, retryCount);
        } catch (Exception e) {
            LLog.re(TAG, "getHttpsRequestAsync:", e);

            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * 获取https的请求，不拼接参数
     */
    public boolean getHttpsRequestAsyncWithNoParams(String host, int port, String path, Map<String, String> params,
                                                    Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            return getHttpRequestAsync(new URL("https", host, port, path),
                    extra, listener, 0);
        } catch (MalformedURLException e) {
            LLog.re(TAG, "getHttpRequestAsync:", e);

            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    /**
     * Same query-string building as getHttpsRequestAsync, but over http with a single attempt.
     */
    public boolean getHttpRequestAsync(String host, int port, String path, Map<String, String> params,
                                       Bundle extra, HttpRequestListener listener) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }

        String urlParams = RequestParamsUtil.buildRequestParams(params);

        if (!TextUtils.isEmpty(urlParams)) {
            path += "?" + urlParams;
        }

        try {
            URL url = new URL("http", host, port, path);
            return getHttpRequestAsync(url, extra, listener, 0);
        } catch (MalformedURLException e) {
            LLog.re(TAG, "getHttpRequestAsync:", e);

            if (listener != null) {
                listener.onFail(30990001, e, extra);
            }
        }

        return false;
    }

    public boolean postHttpsRequestAsync(String host, int port, String path, Map<String, String> params,
                                         HttpRequestListener listener) {
        return postHttpsRequestAsync(host, port, path, params, null, listener);
    }

    public boolean postHttpsRequestAsyncNoRetry(String host, int port, String path, Map<String, String> params,
                                                HttpRequestListener listener) {
        return postHttpsRequestAsyncNoRetry(host, port, path, params, null, listener);
    }

    public Response postHttpsRequestSync(String host, int port, String path, Map<String, String> params) {
        // Retry count 0 means a single attempt with a null extra.
        return postHttpsRequestSync(host, port, path, params, null, 0);
    }

    /**
     * Overloads without a host use getFinalHost() and ServerConstants.getPort(), so the first
     * attempt goes to the host-list entry at the current hostIndex. If the list is null or empty
     * and no host was cached yet, the host is "" and the inner wrapper returns false without
     * calling the listener.
     */
    public boolean postHttpsRequestAsync(String path, Map<String, String> params, Bundle extra,
                                         HttpRequestListener listener) {
        return postHttpsRequestAsync(getFinalHost(), ServerConstants.getPort(),
                path, params, extra, listener);
    }

    public boolean postHttpsJsonRequestAsync(String path, Map<String, String> params, Bundle extra,
                                             HttpRequestListener listener) {
        return postHttpsJsonRequestAsync(getFinalHost(), ServerConstants.getPort(),
                path, params, extra, listener);
    }

    public boolean postHttpsJsonUrlRequestAsync(String path, Map<String, String> params, Bundle extra,
                                                HttpRequestListener listener) {
        return postHttpsJsonUrlRequestAsync(getFinalHost(), ServerConstants.getPort(),
                path, params, extra, listener);
    }

    public boolean postHttpsRequestAsync(String path, Map<String, String> params, Bundle extra,
                                         HttpRequestListener listener, int retryNum, int connectionTimeout,
                                         int readTimeout, boolean isParamWithCommonParam) {
        return postHttpsRequestAsync(getFinalHost(), ServerConstants.getPort(),
                path, params, extra, listener, retryNum, connectionTimeout, readTimeout, isParamWithCommonParam);
    }

    public boolean postHttpsRequestAsyncPurchase(String path, Map<String, String> params,
                                                 HttpRequestListener listener) {
        return postHttpsRequestAsyncPurchase(getFinalHost(), ServerConstants.getPort(),
                path, params, listener);
    }

    public Response postHttpsRequestSync(String path, Map<String, String> params, Bundle extra) {

        return postHttpsRequestSync(getFinalHost(), ServerConstants.getPort(),
                path, params, extra, 0);
    }

    public boolean postHttpsRequestAsync(String path, Map<String, String> params, HttpRequestListener listener) {
        return postHttpsRequestAsync(getFinalHost(), ServerConstants.getPort(),
                path, params, listener);
    }

    /**
     * Resolves the host, then goes through the four-argument overload, ending in one attempt with
     * a null extra.
     */
    public Response postHttpsRequestSync(String path, Map<String, String> params) {
        return postHttpsRequestSync(getFinalHost(), ServerConstants.getPort(),
                path, params);
    }

    /**
     * Logs the failed URL, its status code and the address NetworkUtil returns for the URL. It
     * neither changes hostIndex nor notifies the listener.
     */
    private void onHttpRequestFailed(URL url, int responseCode) {
        if (url == null) {
            return;
        }

        final String ipAddress = NetworkUtil.queryIPAddress(url);
        LLog.re(TAG, "onHttpRequestFailed: url = " + url + ",response = " + responseCode + ", ip = "
                + ipAddress);
    }

    /**
     * Same log with the request body appended; the purchase worker uses it with code 0 for every
     * exception.
     */
    private void onHttpRequestFailed(URL url, int responseCode, String outputParamMsg) {
        if (url == null) {
            return;
        }

        final String ipAddress = NetworkUtil.queryIPAddress(url);
        LLog.re(TAG, "onHttpRequestFailed: url = " + url + ",response = " + responseCode + ", ip = "
                + ipAddress
                + ", body = " + outputParamMsg);
    }

    /**
     * The lifecycle hooks do no work, so hostIndex and finalHostUrl keep their values for as long
     * as the singleton lives.
     */
    @Override
    public void onCreate() {

    }

    /**
     * 服务器主备切换用的列表 逐条排查
     * @return
     */
    public List<String> getHostList() {
        // Read from SDKConfig on every call, so getFinalHost and changeHostIndex each see the list
        // as it is at that moment.
        return SDKConfig.INSTANCE.getConfigParams().getSdkHostList();
    }

    /**
     * 域名切换
     * @return
     */
    public String getFinalHost() {
        // With a null or empty list the static finalHostUrl value is returned unchanged, i.e.
        // the host last resolved by any request. Otherwise the entry at hostIndex is cached there,
        // so getFinalHostUrl() can report it later.
        if (getHostList() != null && !getHostList().isEmpty()) {
            // 按当前下标从主机列表中取主机，去掉协议前缀
            finalHostUrl = getHostList().get(hostIndex);
            finalHostUrl = finalHostUrl.replaceAll("https://",
                    "").replaceAll("http://", "");
            LLog.d(TAG, "FinalHost  = " + finalHostUrl);
        } else {
            LLog.re(TAG, "=== error getFinalHost List is null ===");
        }
        return finalHostUrl;
    }

    /**
     * Returns the cached host without reading the list or logging an error; the value is "" until
     * getFinalHost has seen a non-empty list.
     */
    public static String getFinalHostUrl() {
        LLog.d(TAG, "=== getFinalHostUrl " + finalHostUrl);
        return finalHostUrl;
    }

    /**
     * index的变化，便于遍历列表 断开连接
     * @param httpURLConnection
     */
    public void changeHostIndex(HttpURLConnection httpURLConnection) {
        // Closing here releases the failed attempt before the retry opens a new connection;
        // callers pass null when there is nothing to close.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        List<String> hostList = getHostList();
        // Advances by one unless the index already points at the last entry, so with three hosts
        // it goes 0, 1, 2, 2. An empty list leaves it unchanged because 0 < -1 is false, and a
        // null list throws NullPointerException from size().
        if (hostIndex < hostList.size() - 1) {
            hostIndex++;
        }
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Callbacks run on the thread that made the request, before the request method returns. onFail
     * receives one of three things: an HTTP status with a null exception, -2 with a null exception
     * when offline, or 30990001, 30990003 or -1 together with the exception that ended the
     * request.
     */
    public interface HttpRequestListener {

        void onSuccess(int responseCode, String message, Bundle extra);

        void onFail(int responseCode, Exception exception, Bundle extra);
    }

    /**
     * Result of the blocking POST. responseCode may be an HTTP status or one of the -2 and
     * 30990001 codes set by postHttpRequestSync, and isSuccess only checks for 200 or 206.
     */
    public static final class Response {
        private int responseCode;
        private String responseMsg;
        private Bundle extra;
        private Exception exception;

        public Response(int responseCode, String responseMsg, Bundle extra, Exception exception) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.extra = extra;
            this.exception = exception;
        }

        public boolean isSuccess() {
            return responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }

        public Bundle getExtra() {
            return extra;
        }

        public void setExtra(Bundle extra) {
            this.extra = extra;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }
}
