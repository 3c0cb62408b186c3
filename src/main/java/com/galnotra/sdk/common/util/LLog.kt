package com.galnotra.sdk.common.util

import android.util.Log
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.report.ReporterCenter
import com.galnotra.sdk.common.constant.LLHLogLevel
import java.util.concurrent.Executors

/**
 * The SDK log. Local output is gated by the debug flag and level; [re], [reportTraceLog] and
 * [uploadLogWithParams] also send the entry to the client-log endpoint (through [ReporterCenter])
 * when it is at or above the SLS level.
 */
object LLog {
    private const val DEFAULT_TAG = "LilithSDK"

    @Volatile private var debug = false
    @Volatile private var minLevel = LLHLogLevel.VERBOSE.priority
    @Volatile private var slsLevel = LLHLogLevel.ERROR.priority

    /** One background thread sends the entries in order. */
    private val UPLOADER = Executors.newSingleThreadExecutor { r -> Thread(r, "lilith-sdk-log").apply { isDaemon = true } }
    /** Set while an entry is being sent, so the send's own failure logs are not sent again. */
    private val SENDING = ThreadLocal<Boolean>()

    /** Debug on: entries at or above minLevel are printed. Debug off: warnings and errors only. */
    @JvmStatic
    fun setDebug(enabled: Boolean, level: LLHLogLevel?) {
        debug = enabled
        if (level != null) minLevel = level.priority
    }

    /** Remote entries below this priority (android.util.Log values) are not sent. */
    @JvmStatic
    fun setSLSLogLevel(level: Int) {
        slsLevel = level
    }

    private fun print(priority: Int, tag: String?, msg: String?, tr: Throwable?) {
        if (priority < (if (debug) minLevel else Log.WARN)) return
        val text = if (tr == null) msg.toString() else msg + '\n' + Log.getStackTraceString(tr)
        Log.println(priority, tag ?: DEFAULT_TAG, text)
    }

    @JvmStatic fun d(msg: String?) = print(Log.DEBUG, DEFAULT_TAG, msg, null)
    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String?, tr: Throwable? = null) = print(Log.DEBUG, tag, msg, tr)
    @JvmStatic fun i(tag: String?, msg: String?) = print(Log.INFO, tag, msg, null)
    @JvmStatic @JvmOverloads fun w(tag: String?, msg: String?, tr: Throwable? = null) = print(Log.WARN, tag, msg, tr)
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String?, tr: Throwable? = null) = print(Log.ERROR, tag, msg, tr)

    /** An error that is also sent to the client-log endpoint. */
    @JvmStatic @JvmOverloads
    fun re(tag: String?, msg: String?, tr: Throwable? = null) {
        print(Log.ERROR, tag, msg, tr)
        upload(Log.ERROR, tag, if (tr == null) msg else "$msg $tr")
    }

    /** A trace entry that is also sent to the client-log endpoint. */
    @JvmStatic
    fun reportTraceLog(tag: String?, msg: String?) {
        print(Log.INFO, tag, msg, null)
        upload(Log.INFO, tag, msg)
    }

    /** Sends the parameters as a client log of the given category. */
    @JvmStatic
    fun uploadLogWithParams(tag: String?, category: String, params: Map<String, String>?, immediately: Boolean) {
        print(Log.INFO, tag, "$category $params", null)
        send(category, HashMap(params ?: emptyMap()).apply { put("tag", tag.toString()) })
    }

    private fun upload(priority: Int, tag: String?, msg: String?) {
        if (priority < slsLevel) return
        send("sdk_log", hashMapOf("level" to priority.toString(), "tag" to tag.toString(), "msg" to msg.toString()))
    }

    private fun send(type: String, content: Map<String, String>) {
        if (SENDING.get() == true || SDKRuntime.getInstance().applicationContext == null) return
        UPLOADER.execute {
            SENDING.set(true)
            try {
                ReporterCenter.getInstance().sendClientLog(type, content)
            } catch (e: RuntimeException) {
                Log.w(DEFAULT_TAG, "log upload failed: $e")
            } finally {
                SENDING.set(null)
            }
        }
    }
}
