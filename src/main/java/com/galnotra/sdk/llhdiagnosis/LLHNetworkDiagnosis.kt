/*
 * Runs one network probe per call (HTTP GET, DNS lookup, reachability, TCP connect, hop-by-hop
 * route) and hands each result to the callback as a JSON string. launchProbe fills the shared
 * fields on the caller's thread from the state set by init, setUtdid, updateExtensions and
 * setPolicyDomain, then runs the probe on a daemon pool. It reports once after a blank target, an
 * exception or a finished probe. The two ping-style probes share putStats, and the route probe
 * drives the system ping through pingOnce.
 */
package com.galnotra.sdk.llhdiagnosis

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network diagnosis on plain Java networking. Each probe runs on a worker thread and answers one
 * JSON object with the common fields trace_id, deviceId, errCode and errMessage (strings; errCode
 * is "" when the probe worked, "-2" when the network failed, "-3" when the target is missing),
 * plus the probe's own fields.
 */
object LLHNetworkDiagnosis {
    private const val PREFS_NAME = "lilith_sdk_diagnosis"
    private const val KEY_UTDID = "utdid"
    /**
     * Serves as the connect and read timeout for HTTP and TCP, as the isReachable limit, and as
     * the wait for each ping process.
     */
    private const val TIMEOUT_MILLIS = 3000
    private const val PROBE_COUNT = 5
    private const val MAX_HOPS = 30
    private const val MAX_SILENT_HOPS = 5
    private const val ERR_NETWORK = "-2"
    private const val ERR_INPUT = "-3"
    /** "From 10.0.0.1 icmp_seq=1 ..." or "From gw (10.0.0.1) icmp_seq=1 ...". */
    private val FROM_HOP = Regex("^From ([^\\s:]+):?(?: \\(([^)]+)\\))?")

    /**
     * These fields are written by the public setters and read by later calls from any thread,
     * hence volatile.
     */
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var utdid: String? = null
    @Volatile
    private var credential: LLHDiagnosisCredential? = null
    @Volatile
    private var configuration: LLHDiagnosisConfiguration? = null
    @Volatile
    private var policyDomain: String? = null
    /**
     * Entries are only added or overwritten, never removed; each probe copies the map when it is
     * launched, so later updates do not change a queued probe.
     */
    private val extensions = ConcurrentHashMap<String, String>()

    /**
     * Daemon threads, so queued probes do not keep the process alive; the cached pool starts a new
     * thread whenever none is idle.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "llh-diagnosis").apply { isDaemon = true }
    }

    /**
     * Stores credential and configuration as given, null included; the context is kept only if
     * none was remembered before.
     */
    fun init(context: Context?, credential: LLHDiagnosisCredential?, configuration: LLHDiagnosisConfiguration?) {
        remember(context)
        this.credential = credential
        this.configuration = configuration
    }

    /** A stable id of this install: the one set by setUtdid, else a UUID made once and kept. */
    fun getUtdid(context: Context?): String {
        remember(context)
        utdid?.let { return it }
        // The second read under the lock stops two racing callers from each making a UUID. Before
        // any context is known, prefs() is null, so a new UUID lives in memory only and is never
        // written later.
        synchronized(this) {
            utdid?.let { return it }
            val prefs = prefs()
            val id = prefs?.getString(KEY_UTDID, null)
                ?: UUID.randomUUID().toString().also { prefs?.edit()?.putString(KEY_UTDID, it)?.apply() }
            utdid = id
            return id
        }
    }

    fun setUtdid(context: Context?, utdid: String?) {
        remember(context)
        // A null or blank id is ignored, and the current one stays.
        if (utdid.isNullOrBlank()) {
            return
        }
        synchronized(this) {
            this.utdid = utdid
            prefs()?.edit()?.putString(KEY_UTDID, utdid)?.apply()
        }
    }

    fun updateExtensions(ext: Map<String, String>?) {
        ext?.forEach { (k, v) -> if (k != null && v != null) extensions[k] = v }
    }

    fun setPolicyDomain(domain: String?) {
        policyDomain = domain
    }

    /** GET [url] ("https://" is added when it has no scheme): status and time. */
    fun http(url: String?, callback: LLHNetworkDiagnosisCallback?) = launchProbe("http", url, callback) { target, out ->
        val full = if (target.contains("://")) target else "https://$target"
        out.put("url", full).put("method", "GET")
        val start = System.nanoTime()
        val conn = URL(full).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            conn.instanceFollowRedirects = false
            val code = conn.responseCode
            out.put("httpCode", code).put("time", elapsedMillis(start))
            if (code >= 400) {
                out.put("errCode", code.toString()).put("errMessage", "HTTP $code")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Resolves [host]: its addresses and the lookup time. */
    fun dns(host: String?, callback: LLHNetworkDiagnosisCallback?) = launchProbe("dns", host, callback) { target, out ->
        val start = System.nanoTime()
        val addresses = InetAddress.getAllByName(target)
        out.put("time", elapsedMillis(start))
            .put("ips", JSONArray(addresses.map { it.hostAddress }))
    }

    /** [PROBE_COUNT] reachability checks of [host] (ICMP where allowed, else TCP echo). */
    fun ping(host: String?, callback: LLHNetworkDiagnosisCallback?) = launchProbe("ping", host, callback) { target, out ->
        val address = InetAddress.getByName(target)
        out.put("ip", address.hostAddress)
        // Each unreachable try can cost up to the full timeout and is recorded as null, which
        // putStats counts as lost.
        putStats(out, (1..PROBE_COUNT).map {
            val start = System.nanoTime()
            if (address.isReachable(TIMEOUT_MILLIS)) elapsedMillis(start) else null
        })
    }

    /** [PROBE_COUNT] TCP connects to [host]:[port] (80 when the port is not positive). */
    fun tcpPing(host: String?, port: Int, callback: LLHNetworkDiagnosisCallback?) =
        launchProbe("tcpPing", host, callback) { target, out ->
            val realPort = if (port > 0) port else 80
            val address = InetAddress.getByName(target)
            out.put("ip", address.hostAddress).put("port", realPort)
            putStats(out, (1..PROBE_COUNT).map {
                val start = System.nanoTime()
                try {
                    // A fresh socket is used for each try and closed by use; any exception,
                    // refused or timed out, counts as a lost try.
                    Socket().use { s -> s.connect(InetSocketAddress(address, realPort), TIMEOUT_MILLIS) }
                    elapsedMillis(start)
                } catch (e: Exception) {
                    null
                }
            })
        }

    /**
     * The route to [host], one hop per TTL through the system ping. Without a ping binary the
     * paths are empty.
     */
    fun mtr(host: String?, callback: LLHNetworkDiagnosisCallback?) = launchProbe("mtr", host, callback) { target, out ->
        val address = InetAddress.getByName(target).hostAddress
        out.put("ip", address)
        val paths = JSONArray()
        out.put("paths", paths)
        var silent = 0
        for (ttl in 1..MAX_HOPS) {
            val start = System.nanoTime()
            val lines = try {
                pingOnce(address, ttl)
            } catch (e: Exception) {
                break // no ping binary
            }
            val time = elapsedMillis(start)
            val reached = lines.firstOrNull { it.contains(" bytes from ") }
            val from = lines.firstOrNull { it.startsWith("From ") }
            // An echo reply from the destination ends the trace with the target's own address, a
            // "From" line names an intermediate router, and no line at all gives "*".
            val hopIp = when {
                reached != null -> address
                // Takes the address in parentheses when the line names a host before it, otherwise
                // the first token with any trailing colon dropped.
                from != null -> FROM_HOP.find(from)?.let { m -> m.groupValues[2].ifEmpty { m.groupValues[1] } } ?: "*"
                else -> "*"
            }
            // Uses the round trip that ping itself prints, e.g. "time=12.3" gives 12.3; without a
            // reply, the wall time of the whole ping process is used instead.
            val hopTime = reached?.let { Regex("time=([0-9.]+)").find(it)?.groupValues?.get(1)?.toDoubleOrNull() }
            paths.put(JSONObject().put("hop", ttl).put("ip", hopIp).put("time", hopTime ?: time))
            if (reached != null) break
            silent = if (hopIp == "*") silent + 1 else 0
            // Silent counts hops in a row with no address, and any answering hop resets it, so the
            // trace stops after five silent hops in a row or at hop 30.
            if (silent >= MAX_SILENT_HOPS) break
        }
    }

    private fun pingOnce(address: String, ttl: Int): List<String> {
        // Sends one echo per call, passing ttl with -t and a one-second reply wait with -W; stderr
        // is merged into the output, so error lines are read too.
        val process = ProcessBuilder("ping", "-c", "1", "-t", ttl.toString(), "-W", "1", address)
            .redirectErrorStream(true).start()
        try {
            // Reads to the end of the output before waiting, so the process cannot stall on a full
            // pipe; destroy in finally ends it if it outlives the wait.
            val lines = BufferedReader(InputStreamReader(process.inputStream)).readLines()
            process.waitFor(TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
            return lines
        } finally {
            process.destroy()
        }
    }

    /** Loss as a fraction and min/max/avg/stddev in ms of the answered probes (null = lost). */
    private fun putStats(out: JSONObject, times: List<Double?>) {
        // Example: [10.0, null, 20.0, null, null] gives count 5, loss 0.6, min 10, max 20, avg 15,
        // population variance 25 and stddev 5.
        val ok = times.filterNotNull()
        val avg = if (ok.isEmpty()) 0.0 else ok.average()
        val variance = if (ok.isEmpty()) 0.0 else ok.sumOf { (it - avg) * (it - avg) } / ok.size
        out.put("count", times.size)
            .put("loss", (times.size - ok.size).toDouble() / times.size)
            .put("min", ok.minOrNull() ?: 0.0)
            .put("max", ok.maxOrNull() ?: 0.0)
            .put("avg", avg)
            .put("stddev", Math.sqrt(variance))
        // When every try is lost, the probe is marked as a network failure, but an errCode that is
        // already set, such as one from an exception or an HTTP status, is kept.
        if (ok.isEmpty() && out.optString("errCode").isEmpty()) {
            out.put("errCode", ERR_NETWORK).put("errMessage", "no answer")
        }
    }

    private fun launchProbe(
        type: String, target: String?, callback: LLHNetworkDiagnosisCallback?,
        probe: (String, JSONObject) -> Unit
    ) {
        // The common fields are filled before the probe is queued, so getUtdid may read or write
        // SharedPreferences on the caller's thread.
        val out = JSONObject()
            .put("type", type)
            .put("target", target ?: "")
            .put("trace_id", UUID.randomUUID().toString())
            .put("deviceId", getUtdid(appContext))
            .put("errCode", "")
            .put("errMessage", "")
            .put("policyDomain", policyDomain ?: "")
            .put("uid", configuration?.userInfo?.uid ?: "")
            .put("channel", configuration?.userInfo?.channel ?: "")
            .put("project", credential?.project ?: "")
            .put("extensions", JSONObject(extensions.toMap()))
        executor.execute {
            // A null or blank target skips the probe and reports -3; otherwise the trimmed target
            // is probed, and any fields written before an exception stay in the result.
            if (target.isNullOrBlank()) {
                out.put("errCode", ERR_INPUT).put("errMessage", "no target")
            } else {
                try {
                    probe(target.trim(), out)
                } catch (e: Exception) {
                    out.put("errCode", ERR_NETWORK).put("errMessage", e.toString())
                }
            }
            // Keeps the result shape fixed: a ping that failed before its stats gets five lost
            // tries (loss 1.0, all times 0), and a failed mtr gets empty paths.
            if (type == "tcpPing" || type == "ping") {
                if (!out.has("loss")) putStats(out, List(PROBE_COUNT) { null })
            }
            if (type == "mtr" && !out.has("paths")) {
                out.put("paths", JSONArray())
            }
            callback?.onComplete(type, out.toString())
        }
    }

    private fun prefs() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only the first non-null context is kept, as its application context when it has one.
     */
    private fun remember(context: Context?) {
        if (appContext == null && context != null) {
            appContext = context.applicationContext ?: context
        }
    }

    /**
     * Example: 2,500,000 ns elapsed gives 2.5 ms.
     */
    private fun elapsedMillis(startNanos: Long): Double = (System.nanoTime() - startNanos) / 1_000_000.0
}
