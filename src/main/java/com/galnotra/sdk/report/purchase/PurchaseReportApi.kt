/*
 * Queries and commits purchase-callback orders for an authenticated user against a remote JSON
 * service. Both public calls build their fields from the package name plus the AuthUser values and
 * go through request. request picks the host, sends the call on a shared lazily built OkHttp
 * client and unwraps a code/msg/data envelope. queryOrders turns the returned data into Order
 * objects, while commitOrders ignores it and succeeds only by not throwing.
 */
package com.galnotra.sdk.report.purchase

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.httpkit.executeAsync
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.http.HttpMethod
import org.json.JSONArray
import org.json.JSONObject

object PurchaseReportApi {
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Re-evaluated on every read, so a config change applies to the next request. The
     * dev-environment flag wins over the foreign flag, and among foreign hosts isFarlight picks
     * one of two.
     */
    private val baseUrl: String
        get() {
            return when {
                SDKConfig.getConfigParams().isParkWayEnvState() ->
                    "https://dev-dap-sdk-cb.gamestudio.example/"

                SDKConfig.isForeign() ->
                    if (SDKConfig.isFarlight()) {
                        "https://dap-sdk-cb-global.partnergames.example"
                    } else {
                        "https://dap-sdk-cb-global.gamestudio.example"
                    }

                else ->
                    "https://dap-sdk-cb-cn.gamestudio.example"
            }
        }

    /**
     * A null package name is sent as an empty string rather than failing.
     */
    private val pkg: String
        get() = SDKConfig.getConfigParams().getPackName() ?: ""

    suspend fun queryOrders(user: AuthUser): List<Order> {
        val appId = user.appId
        val appUid = user.appUid
        val appToken = user.appToken

        val data = request("GET", "/ordercallback/query", mapOf(
            "pkg" to pkg,
            "app_id" to appId,
            "app_uid" to appUid,
            "app_token" to appToken
        ))

        return buildList {
            // let yields Unit when data is a JSONObject and null otherwise, so check throws
            // IllegalStateException only for non-object data. That exception is raised outside
            // request's try block and is not wrapped. A missing orders array gives an empty list,
            // and non-object items are skipped.
            check((data as? JSONObject)?.let {
                for (item in it.optJSONArray("orders").asIterable()) {
                    if (item is JSONObject) {
                        add(Order.fromJSON(item))
                    }
                }
            } != null) {
                "queryOrders failed: data is not JSONObject"
            }
        }
    }

    suspend fun commitOrders(orderIds: List<String>, user: AuthUser) {
        val appId = user.appId
        val appUid = user.appUid
        val appToken = user.appToken

        val jsonData = JSONObject()
        jsonData.put("pkg", pkg)
        jsonData.put("app_id", appId)
        jsonData.put("app_uid", appUid)
        jsonData.put("app_token", appToken)
        jsonData.put("orders", JSONArray(orderIds))

        // POST permits a body, so jsonData becomes an application/json body; any failure surfaces
        // as request's RuntimeException.
        request("POST", "/ordercallback/commit", jsonData = jsonData)
    }

    class Order(val orderId: String,
                val eventTime: Long,
                val amount: Double,
                val currency: String) {
        override fun toString(): String {
            return "Order(orderId='$orderId', eventTime=$eventTime, amount=$amount, currency='$currency')"
        }

        companion object {
            /**
             * Missing fields fall back to org.json defaults: an empty string for order_id and
             * currency, 0 for event_time and NaN for amount. A malformed item therefore still
             * yields an Order.
             */
            fun fromJSON(obj: JSONObject): Order {
                val orderId = obj.optString("order_id")
                val eventTime = obj.optLong("event_time")
                val amount = obj.optDouble("amount")
                val currency = obj.optString("currency")
                return Order(orderId, eventTime, amount, currency)
            }
        }
    }

    suspend fun request(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        jsonData: Any? = null
    ): Any? {
        try {
            // encodedPath replaces the whole path of baseUrl, and OkHttp rejects a path that does
            // not begin with a slash.
            val httpUrlBuilder = checkNotNull(HttpUrl.parse(baseUrl)?.newBuilder()) {
                "baseUrl is empty"
            }.encodedPath(path)
            for ((key, value) in query) {
                httpUrlBuilder.addQueryParameter(key, value)
            }
            val url = httpUrlBuilder.build()

            // Example: commitOrders sends POST with jsonData, which gives a JSON body; queryOrders
            // sends GET with none, which gives null, as Request.Builder requires for GET.
            val requestBody = if (jsonData != null && HttpMethod.permitsRequestBody(method)) {
                RequestBody.create(MediaType.parse("application/json"), jsonData.toString())
            } else {
                null
            }

            val requestBuilder = Request.Builder()
                .method(method, requestBody)
                .url(url)

            for ((key, value) in headers) {
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            val response = httpClient.newCall(request).executeAsync()
            // Closed before throwing so the connection is released; on success, string() reads and
            // closes the body.
            if (!response.isSuccessful) {
                response.close()
                error("http status = ${response.code()}")
            }
            val body = response.body()?.string() ?: error("body is null")

            val json = JSONObject(body)
            // getInt throws if code is missing or not numeric. A code of 0 means success, and an
            // absent data field returns null.
            val code = json.getInt("code")
            val msg = json.optString("msg")

            if (code != 0) {
                error("business code=$code, msg=$msg")
            }

            return json.opt("data")
        } catch (e: Exception) {
            // Every failure is rethrown as one RuntimeException carrying the path and the original
            // cause; this covers HTTP status, envelope and parse errors.
            throw RuntimeException("request failed: path=$path, ${e.message}", e)
        }
    }

    /**
     * Lets a possibly null JSONArray drive a for loop: a null receiver iterates nothing, and each
     * iterator() call restarts at index 0.
     */
    private fun JSONArray?.asIterable(): Iterable<Any> {
        return Iterable {
            return@Iterable object : Iterator<Any> {
                private var index = 0

                override fun hasNext(): Boolean = this@asIterable != null && index < this@asIterable!!.length()

                override fun next(): Any {
                    return this@asIterable!!.get(index++)
                }

            }
        }
    }

    class AuthUser(
        val appId: String,
        val appUid: String,
        val appToken: String
    )
}
