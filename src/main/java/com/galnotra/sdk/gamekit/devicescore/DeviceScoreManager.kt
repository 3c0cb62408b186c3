/*
 * Fetches a device score JSON from the server and caches it for up to one day. getDeviceScoreAsync
 * runs getDeviceScore as a Task on GlobalScope and delivers the result to the callback on the main
 * thread. getDeviceScore returns the cached copy unless forceRefresh is set or the cache is
 * missing, expired or unparsable; otherwise it fetches from the server and stores the result. The
 * request posts hardware properties merged with common request parameters to the first configured
 * SDK host. HTTP, parse and response-code failures all surface as IOException.
 */
package com.galnotra.sdk.gamekit.devicescore

import android.os.Build
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.KVStorage
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.launchAsTask
import com.galnotra.sdk.core.async.onMainThread
import com.galnotra.sdk.httpkit.executeAsync
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object DeviceScoreManager {
    private const val TAG = "DeviceScoreManager"
    private const val DEVICE_SCORE_API_PATH = "/device_score/api/v1/android_score"
    private const val DEVICE_SCORE_CACHE_KEY = "device_score.v1"
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, passed as the maximum age when reading the cache.
     */
    private const val MAX_CACHE_AGE_MILLIS = 24 * 3600 * 1000L

    /**
     * One client is shared by every request and is built on the first server call.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    fun getDeviceScoreAsync(
        forceRefresh: Boolean = false,
        callback: ResultCallback<JSONObject, Unit>
    ): Task {
        return GlobalScope.launchAsTask("getDeviceScore", callback.onMainThread()) {
            getDeviceScore(forceRefresh)
        }
    }

    /**
     * 获取设备分数，未强制刷新时优先使用未过期的缓存
     * @param forceRefresh 是否强制刷新
     * @return JSONObject 设备分数
     */
    private suspend fun getDeviceScore(forceRefresh: Boolean): JSONObject {
        if (!forceRefresh) {
            // A cache hit returns early and skips the network; unparsable cached text yields null
            // and falls through to the server.
            getValidCacheOrNull()?.let { return it }
        }
        // The cache is written only after a successful fetch, because any exception propagates
        // before putCache runs.
        return getDeviceScoreFromServer().also { putCache(it) }
    }

    /**
     * 从服务器获取设备分数
     * @return JSONObject 设备分数
     */
    private suspend fun getDeviceScoreFromServer(): JSONObject {
        // Starts from the common parameters that wrapRequestParams returns for an empty map; the
        // device fields below are added on top and replace any common key with the same name.
        val requestData = JSONObject(
            HttpsEngine.getInstance().requestParamsWrapper.wrapRequestParams(mutableMapOf())
        ).apply {
            put("product_board", Build.BOARD)
            put("board_platform", SystemProps.getBoardPlatform())
            put("hardware", Build.HARDWARE)
            put("boot_hardware", SystemProps.getBootHardware())
            put("gpu_model", AppUtils.getGPUInfo())
            put("soc_model", SystemProps.getSocModel())
            put("hardware_chipname", SystemProps.getChipName())
            put("cy_hardware", SystemProps.getCyHardware())
            put("boot_hardware_platform", SystemProps.getBootHardwarePlatform())
            put("product_vendor_model", SystemProps.getVendorModel())
            put("mediatek_platform", SystemProps.getMediaTekPlatform())
            put("vendor_mediatek_platform", SystemProps.getVendorMediaTekPlatform())
            put("product_model", SystemProps.getProductModel())
        }
        // The leading slash makes the path absolute, so any path already on the host URL is
        // dropped and only scheme and host are kept.
        val url = HttpUrl.get(getEndpoint()).resolve(DEVICE_SCORE_API_PATH)!!
        val requestBuilder = Request.Builder()
            .url(url)
            .post(RequestBody.create(MediaType.parse("application/json"), requestData.toString()))

        // The ID is a random UUID with its four dashes removed, leaving 32 hex characters.
        requestBuilder.header(
            "X-Request-ID",
            UUID.randomUUID().toString().replace("-", "")
        )
        LLog.i(TAG, "getDeviceScoreFromServer url=${url} requestData=${requestData}")
        val response = okHttpClient.newCall(requestBuilder.build()).executeAsync()
        // use closes the response on every path, including each throw below.
        response.use {
            if (!it.isSuccessful) {
                throw IOException("request failed: ${it.code()}")
            }
            val respJson = try {
                // A missing body becomes an empty string, which JSONObject rejects, so it ends up
                // as a parse-failure IOException.
                JSONObject(it.body()?.string() ?: "")
            } catch (e: Exception) {
                throw IOException("parse result failed: ${e.message}")
            }
            with(respJson) {
                val respCode = optInt("code")
                // optInt yields 0 when "code" is absent, so a response without a code counts as
                // success.
                if (respCode != 0) {
                    val msg = optString("msg")
                    throw IOException("response error: $respCode, $msg")
                }
                // This return leaves getDeviceScoreFromServer from inside with and use; a missing
                // or non-object "data" throws.
                return optJSONObject("data") ?: throw IOException("no data")
            }
        }
    }

    private fun getEndpoint(): String {
        // Only the first host is used; a missing, empty or whitespace-only entry throws
        // IllegalStateException.
        return SDKConfig.configParams.sdkHostList.getOrNull(0).takeIf { it.isNullOrBlank().not() }
            ?: error("deviceScoreUrl is blank")
    }

    private fun getValidCacheOrNull(): JSONObject? {
        // Null when the key is absent or older than MAX_CACHE_AGE_MILLIS.
        val cacheValue = KVStorage.CACHE.getStringWithExpiration(DEVICE_SCORE_CACHE_KEY, null, MAX_CACHE_AGE_MILLIS) ?: return null
        return runCatching {
            JSONObject(cacheValue)
        }.getOrNull()
    }

    private fun putCache(data: JSONObject?) {
        KVStorage.CACHE.putStringWithExpiration(DEVICE_SCORE_CACHE_KEY, data?.toString())
    }
}
