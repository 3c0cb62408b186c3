/*
 * Polls a VIP red-point count and opens a VIP web page for the signed-in user. Once init has run,
 * each successful login, each bind and each callback registration restarts one fixed-delay job. If
 * checkParams passes, each tick posts the user's ids and token to the configured VIP API. The
 * parsed count replaces UserManager's VipInfo and goes out as a broadcast limited to this app's
 * package. showVip checks getVipPageAvailability, builds the page URL from user and role data, and
 * starts LilithVipV2Activity.
 */
package com.galnotra.sdk.base.vip

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.TextUtils
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.base.observer.BindObserver
import com.galnotra.sdk.account.base.observer.LoginObserver
import com.galnotra.sdk.base.activity.SDKFullScreenBrowserActivity
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.base.model.VipInfo
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * This singleton is touched from several threads: callers register callbacks, ticks run on the
 * scheduler thread and responses arrive on OkHttp's dispatcher threads.
 */
object LilithVip {
    private const val TAG = "LilithVip"
    /**
     * Because the path starts with a slash, resolve replaces the whole path of vipApi. A vipApi
     * with path /a/b ends up with path /public/v2/vip/red_point on the same host.
     */
    private const val VIP_RED_URL = "/public/v2/vip/red_point"

    /**
     * These are the codes that getVipPageAvailability and showVip return; only LILITH_ID_NOT_BOUND
     * is visible outside this object.
     */
    const val LILITH_ID_NOT_BOUND = 2
    private const val MODULE_LOAD_ERROR = -2
    private const val LOGIN_UN_FINISH = -1
    private const val SUCCESS = 0
    private const val VIP_PAGE_URL_NOT_FOUND = 1

    /**
     * One client serves every red-point request and is built on the first request.
     */
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The copy-on-write set can be read without a lock, and adding the same callback twice keeps a
     * single entry. In this object it is only read by checkParams, through isNotEmpty.
     */
    internal val vipRedPointCallbacks: MutableSet<VipRedPointCallback> = CopyOnWriteArraySet()
    /**
     * This holds the current polling schedule and is replaced on each startPolling call.
     */
    private var vipRedPointJob: ScheduledFuture<*>? = null

    private val mLoginObserver: LoginObserver = object : LoginObserver() {
        override fun onSuccess(errCode: Int, request: Map<String, String>, data: JSONObject) {
            LLog.d(TAG, "login success")
            startPolling()
        }
    }

    private val bindObserver: BindObserver = object : BindObserver() {
        override fun onSuccess(errCode: Int, request: Map<String, String>, response: JSONObject) {
            LLog.d(TAG, "bind success")
            startPolling()
        }
    }

    /**
     * Observers added here only react to later events, so a login or bind that happens before init
     * starts no polling.
     */
    fun init() {
        Observables.getInternal().addObserver(bindObserver, 0)
        Observables.getInternal().addObserver(mLoginObserver, 0)
    }


    fun registerVipRedPointCallback(callback: VipRedPointCallback) {
        LLog.reportTraceLog(TAG, "registerVipRedPointCallback")
        vipRedPointCallbacks.add(callback)
        // The callback alone can be what polling needs (see checkParams), so it is started now.
        startPolling()
    }

    fun unRegisterVipRedPointCallback(callback: VipRedPointCallback) {
        LLog.reportTraceLog(TAG, "unRegisterVipRedPointCallback")
        // Removing a callback does not cancel the job; each later tick runs checkParams again and
        // stops sending requests once nothing qualifies.
        vipRedPointCallbacks.remove(callback)
    }

    /**
     * 每5分钟去轮询vip红点信息
     */
    private fun startPolling() {
        val runnable = Runnable {
            checkVipRedPoint()
        }
        try {
            // The old job is cancelled before the check. If the check then fails, no polling
            // remains, for example after the user loses a lilith id.
            vipRedPointJob?.cancel(true)
            if (!checkParams()) {
                return
            }
            // With an initial delay of 0 the first check runs at once. Because the request is only
            // enqueued, each 5-minute delay is counted from the enqueue, not from the response.
            vipRedPointJob = ThreadManager.getInstance().scheduleService.scheduleWithFixedDelay(
                runnable, 0, 5, TimeUnit.MINUTES
            )
        } catch (e: Exception) {
            LLog.d(TAG, "startPolling exception", e)
        }
    }

    /**
     * 检查vip信息
     */
    fun checkVipRedPoint() {
        // The check runs again on every tick, since the user or config may have changed since
        // polling was scheduled.
        if (!checkParams()) {
            return
        }
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
        val user = accountService?.currentUser ?: return
        try {
            // HttpUrl.get throws on a malformed vipApi; the outer catch logs it, and this tick
            // sends no request.
            val httpUrl = HttpUrl.get(SDKConfig.configParams.vipApi)
                .resolve(VIP_RED_URL).toString()
            val json = JSONObject()
            json.put("game_id", SDKConfig.configParams.gameId)
            json.put("vip_id", user.userInfo.lilithId.toString())
            json.put("app_id", SDKConfig.configParams.appId)
            json.put("app_uid", user.appUid.toString())
            json.put("open_id", user.userInfo.gmOpenId)
            json.put("app_token", user.appToken)
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"), json.toString()
            )
            val request: Request = Request.Builder().url(httpUrl).post(requestBody).build()
            // The callbacks below run on an OkHttp thread, so sendVipRedPointBroadcast is called
            // off the main thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LLog.d(TAG, "checkVipRedPoint onFailure", e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response even when parsing throws.
                        response.use {
                            // A response without a body or without data, such as an error reply,
                            // sends no broadcast and leaves the stored VipInfo as it was.
                            val body = it.body()?.string() ?: return
                            // 解析未领取礼包数量
                            val count = JSONObject(body).optJSONObject("data")?.optInt("count") ?: return
                            // optInt yields 0 when count is missing or not numeric, so a data
                            // object without count still broadcasts 0.
                            sendVipRedPointBroadcast(count)
                        }
                    } catch (e: Exception) {
                        LLog.d(TAG, "checkVipRedPoint onResponse exception", e)
                    }
                }
            })
        } catch (e: Exception) {
            LLog.d(TAG, "checkVipRedPoint exception ", e)
        }
    }

    /**
     * @param count 未领取礼包数量
     */
    internal fun sendVipRedPointBroadcast(count: Int) {
        // 更新vipInfo
        val vipInfo = VipInfo()
        // A new VipInfo replaces the old one, so its other fields go back to their defaults.
        vipInfo.unReceiveGiftBag = count
        UserManager.getInstance().vipInfo = vipInfo
        // 发广播
        val broadcastAction = Constants.BroadcastConstants.getRequiredAction(SDKConfig.context)
        val intent = Intent(broadcastAction)
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(SDKConfig.context?.packageName)
        intent.putExtra("type", 37)
        intent.putExtra("count", count)
        // With a null context, the safe call skips the send, but the VipInfo above has already
        // been updated.
        SDKConfig.context?.sendBroadcast(intent)
    }


    /**
     * -2 模块加载失败
     * -1 用户未登录
     * 0 可以打开
     * 1 config未配置url
     * 2 lilith_id 未绑定
     */
    fun getVipPageAvailability(): Int {
        // The order of the checks decides the code: with no URL configured and no user signed in,
        // the result is 1, not -1.
        if (TextUtils.isEmpty(SDKConfig.configParams.vipWebViewUrl)) {
            return VIP_PAGE_URL_NOT_FOUND  //url 未配置
        }
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
            ?: return MODULE_LOAD_ERROR
        val user = accountService.currentUser ?: return LOGIN_UN_FINISH

        val lilithId = user.userInfo.lilithId
        if (lilithId.isNullOrBlank()) {
            LLog.w(TAG, "lilith_id is null or blank")
            return LILITH_ID_NOT_BOUND  // Lilith ID 未绑定
        }

        return SUCCESS
    }

    /**
     * 打开vip界面
     */
    fun showVip(
        activity: Activity,
        source: String = "usercenter"
    ): Int {
        // Any non-zero availability code is passed back to the caller unchanged and nothing is
        // opened.
        if (getVipPageAvailability() != SUCCESS) {
            return getVipPageAvailability()
        }
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
            ?: return MODULE_LOAD_ERROR
        val user = accountService.currentUser ?: return LOGIN_UN_FINISH

        // When no role is set, addQueryParameter adds role_id and role_name as bare names without
        // values.
        val httpBuilder: HttpUrl.Builder = HttpUrl.get(SDKConfig.configParams.vipWebViewUrl)
            .newBuilder()
            .addQueryParameter("app_id", SDKConfig.configParams.appId)
            .addQueryParameter("app_uid", user.appUid.toString())
            .addQueryParameter("role_id", accountService.getCurrentRoleInfo()?.roleId)
            .addQueryParameter("vip_id", user.userInfo.lilithId.toString())
            .addQueryParameter("app_token", user.appToken)
            .addQueryParameter("locale", DeviceUtils.getLilithLanguageCode(SDKConfig.locale))
            .addQueryParameter("open_id", user.userInfo.gmOpenId)
            .addQueryParameter("vip_sdk_version", AppUtils.getSDKVersionName(activity))
            .addQueryParameter("vip_sdk_platform", "android")
            .addQueryParameter("orientation", "portrait")
            .addQueryParameter("server_id", accountService.getCurrentRoleInfo()?.serverId.toString())
            .addQueryParameter("role_name", accountService.getCurrentRoleInfo()?.roleName)
            .addQueryParameter("source", source)
        val url = httpBuilder.build()
        val intent = Intent(activity, LilithVipV2Activity::class.java)
        intent.putExtra(SDKFullScreenBrowserActivity.EXTRA_URL, url.toString())
        // The portrait orientation here matches the orientation query parameter sent to the page.
        intent.putExtra(SDKFullScreenBrowserActivity.EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        activity.startActivity(intent)
        return SUCCESS
    }

    /**
     * This explicit overload gives Java callers a one-argument form, since Kotlin default
     * arguments are not exposed to them.
     */
    fun showVip(activity: Activity): Int {
        return showVip(activity, "usercenter")
    }

    /**
     * Polling needs vipApi and a lilith id, plus either a shown VIP entrance with a web URL or at
     * least one registered callback.
     */
    private fun checkParams(): Boolean {
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
            ?: return false
        val user = accountService.currentUser ?: return false

        val configValid = SDKConfig.configParams.vipApi?.isNotBlank() == true
        val lilithIdValid = user.userInfo.lilithId?.isNotBlank() == true

        // 配置了显示 VIP 入口且 VIP WebView URL 有效
        val vipWebViewRequirementMet = if (SDKConfig.configParams.isShowVipEntrance) {
            SDKConfig.configParams.vipWebViewUrl?.isNotBlank() == true
        } else {
            false
        }

        // For example, with isShowVipEntrance false and no callbacks this returns false even when
        // vipApi and lilithId are set; registering one callback makes it true.
        return configValid && lilithIdValid && (vipWebViewRequirementMet || vipRedPointCallbacks.isNotEmpty())
    }
}
