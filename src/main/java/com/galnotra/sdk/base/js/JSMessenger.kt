package com.galnotra.sdk.base.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The single native-to-page reply channel: results go to the page's global function named by
 * `func` on the WebView registered by create/resume, always on the main thread.
 */
object JSMessenger {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var webViewRef: WeakReference<WebView>? = null

    fun create(webView: WebView) {
        webViewRef = WeakReference(webView)
    }

    fun resume(webView: WebView) {
        webViewRef = WeakReference(webView)
    }

    fun destroy() {
        webViewRef = null
    }

    /** -400: invalid params; -403: permission denied; -1: cancelled or failed. */
    fun sendFailMsgToJS(func: String?, code: Int) {
        val msg = when (code) {
            -400 -> "invalid params"
            -403 -> "permission denied"
            else -> "fail"
        }
        send(func, JSONObject().put("code", code).put("msg", msg))
    }

    fun sendSuccessSimpleMsgToJS(func: String?) {
        send(func, JSONObject().put("code", 0).put("msg", "success"))
    }

    fun sendSuccessMsgToJS(func: String?, data: JSONObject) {
        send(func, JSONObject().put("code", 0).put("msg", "success").put("data", data))
    }

    private fun send(func: String?, result: JSONObject) {
        if (func.isNullOrBlank()) {
            return
        }
        val script = "$func($result)"
        mainHandler.post {
            webViewRef?.get()?.evaluateJavascript(script, null)
        }
    }
}
