/*
 * Runs the SDK's park-way initialization in three stages. First it fetches the environment config
 * over HTTP on an IO coroutine and merges it into SDKConfig.configParams. Then, on the main
 * thread, it asks for user agreement when needed. Last, it starts the post-init modules and calls
 * the host's initSuccess. Each stage launches the next without waiting for it. Any exception in a
 * stage ends in onInitFail, which passes a string error code to the host's parkInitCallback on the
 * UI thread.
 */
package com.galnotra.sdk.base.strategy

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.SDKBroadcastReceiver
import com.galnotra.sdk.abroad.activity.UserAgreementActivity
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.vip.LilithVip
import com.galnotra.sdk.compliance.abuse.HeartBeatManager
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.runOnUiThread
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

internal object InitManager {

    private const val TAG = "InitManager"

    /**
     * SupervisorJob keeps one failed init coroutine from cancelling the scope, so later init calls
     * can still launch.
     */
    private val initScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * park way 配置初始化
     *
     *@param activity Activity
     *
     *@param parkWayEnvId parkWay环境配置id
     */
    fun initParkWayConfigInfo(activity: Activity?, parkWayEnvId: String): Job {
        // The returned Job finishes once the agreement check has been launched. It does not wait
        // for the user's answer or for the host callback.
        return initScope.launch(block = initParkWayConfigInfoBlock(parkWayEnvId, activity))
    }

    /**
     * 展示协议弹框
     *
     */
    private fun showProtocolIfNeeded(activity: Activity?): Job {
        // A new MainScope runs the agreement coroutine on the main thread. It is separate from
        // initScope, so cancelling the init Job does not cancel it.
        return MainScope().launch(block = showProtocolBlock(activity))
    }

    private fun handleShowProtocolError(e: Exception) {
        LLog.e(TAG, "showProtocol error", e)
        // A GeneralException passes its own code, and anything else maps to "-1". For example, a
        // declined agreement reports "-4".
        onInitFail(
            if (e is GeneralException) e.errCode.toString() else "-1"
        )
    }


    private fun onInitSuccess() {
        LLog.d(TAG, "onParkwayInitSuccess")
        val context = SDKRuntime.getInstance().applicationContext
        // The log level is taken from the runtime config before the post-init modules start.
        LLog.setSLSLogLevel(SDKRuntime.getInstance().configParamsInfo.slsLogLevel)
        MainScope().launch(block = onInitSuccessBlock(context))
    }

    private fun onInitFail(errorCode: String?) {
        LLog.d(TAG, "onParkwayInitFail: $errorCode")
        // The callback is read on the UI thread at report time. If it is null, the failure is only
        // logged. A null code is reported as an empty string.
        runOnUiThread {
            val callback = LilithSDK.getInstance().parkInitCallback
            callback?.initFail(errorCode ?: "")
        }
    }

    /** Path of the environment config on the config service (lilith_sdk_config_url). */
    private const val PATH_ENV_CONFIG = "sdk/config/env"

    /** Init error codes of this SDK side: network failure, bad answer, agreement declined. */
    private const val ERR_NETWORK = -2
    /**
     * These are negative so they stay apart from the HTTP status codes and service codes that
     * fetchEnvConfig also passes through as error codes.
     */
    private const val ERR_BAD_RESPONSE = -3
    private const val ERR_AGREEMENT_DECLINED = -4

    /**
     * Built on the first fetch. Its 10 s connect and read timeouts surface as IOException, which
     * maps to ERR_NETWORK.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }

    /** Post-init modules (observers) are started once per process; the receiver once per application. */
    @Volatile
    private var postInitStarted = false

    /**
     * Fetches the environment config of [parkWayEnvId] from the config service, merges it over the
     * build-time config, then checks the agreement.
     */
    private fun initParkWayConfigInfoBlock(parkWayEnvId: String, activity: Activity?): suspend CoroutineScope.() -> Unit = {
        try {
            // merge changes the shared configParams in place. That is why showProtocolBlock reads
            // the agreement id and version from the merged values.
            val params = SDKConfig.configParams
            // A blocking call, which is fine here because initScope runs on Dispatchers.IO.
            params.merge(fetchEnvConfig(params.configUrl, parkWayEnvId, params.appId, params.gameId))
            // Not awaited: this coroutine ends here and the agreement flow continues on its own.
            showProtocolIfNeeded(activity)
        } catch (e: Exception) {
            LLog.e(TAG, "initParkWayConfigInfo error", e)
            onInitFail(if (e is GeneralException) e.errCode.toString() else "-1")
        }
    }

    /** GET {configUrl}/sdk/config/env; the answer is {code, msg, data}, code 0 meaning success. */
    private fun fetchEnvConfig(configUrl: String?, envId: String, appId: String?, gameId: String?): JSONObject {
        // A null, empty or unparsable URL fails with ERR_BAD_RESPONSE before any request is sent.
        val base = if (configUrl.isNullOrEmpty()) null else HttpUrl.parse(configUrl)
        if (base == null) {
            throw GeneralException(ERR_BAD_RESPONSE, "no config url")
        }
        // For example, envId "dev" with a null appId gives
        // ".../sdk/config/env?env_id=dev&app_id=&game_id=...".
        val url = base.newBuilder().addPathSegments(PATH_ENV_CONFIG)
            .addQueryParameter("env_id", envId)
            .addQueryParameter("app_id", appId ?: "")
            .addQueryParameter("game_id", gameId ?: "")
            .build()
        val body = try {
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status becomes the error code, so a 503 reaches the host as "503".
                    throw GeneralException(response.code(), "config service http " + response.code())
                }
                // A missing body becomes "", which then fails JSON parsing and yields
                // ERR_BAD_RESPONSE.
                response.body()?.string() ?: ""
            }
        } catch (e: java.io.IOException) {
            // Connection failures and timeouts report ERR_NETWORK with the exception text.
            throw GeneralException(ERR_NETWORK, e.toString())
        }
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            throw GeneralException(ERR_BAD_RESPONSE, "config answer is not JSON")
        }
        // An answer with no "code" field defaults to ERR_BAD_RESPONSE, so it is never taken as
        // success.
        val code = json.optInt("code", ERR_BAD_RESPONSE)
        if (code != 0) {
            // The service's own code is passed through: {"code":1001,"msg":"x"} reports "1001".
            throw GeneralException(code, json.optString("msg"))
        }
        return json.optJSONObject("data") ?: throw GeneralException(ERR_BAD_RESPONSE, "config answer has no data")
    }

    /**
     * When the configured agreement (id, version) is not accepted yet, shows the confirm screen
     * and waits for the answer (stored and sent to userDoInProtocolView by the screen).
     */
    private fun showProtocolBlock(activity: Activity?): suspend CoroutineScope.() -> Unit = {
        try {
            val params = SDKConfig.configParams
            val id = params.agreementId
            // The check is skipped when no agreement id is configured. Otherwise the store is
            // asked by id and version, so a new version asks again.
            if (!TextUtils.isEmpty(id) && !UserAgreementStateStore.didUserAccept(id, params.agreementVersion)) {
                // Suspends the main coroutine until the screen reports back. The isActive check
                // ignores an answer that arrives after cancellation or after the first resume.
                val accepted = suspendCancellableCoroutine<Boolean> { cont ->
                    UserAgreementActivity.start(activity) { result -> if (cont.isActive) cont.resume(result) }
                }
                if (!accepted) {
                    throw GeneralException(ERR_AGREEMENT_DECLINED, "agreement declined")
                }
            }
            // Reached both when no agreement is needed and when the user accepted it.
            onInitSuccess()
        } catch (e: Exception) {
            handleShowProtocolError(e)
        }
    }

    /** Starts the post-init modules once, then tells the host. */
    private fun onInitSuccessBlock(context: Context): suspend CoroutineScope.() -> Unit = {
        try {
            // The flag covers only LilithVip and HeartBeatManager. It is read and set on the main
            // dispatcher.
            if (!postInitStarted) {
                postInitStarted = true
                LilithVip.init()
                HeartBeatManager.getInstance().onCreate()
            }
            // Runs on every successful init, not only the first.
            SDKBroadcastReceiver.register(context)
            // If any step here throws, including the host's initSuccess, the host gets
            // initFail("-1").
            LilithSDK.getInstance().parkInitCallback?.initSuccess()
        } catch (e: Exception) {
            LLog.e(TAG, "onInitSuccess error", e)
            onInitFail("-1")
        }
    }

}
