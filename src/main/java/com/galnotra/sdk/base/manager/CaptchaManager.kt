/*
 * showCaptcha checks the activity and the server data, builds the captcha parameters and posts the
 * dialog to the main thread. The dialog's listener turns its verdict into login params through
 * toLoginParams. Every failure before or while showing reports the shared cancel map through the
 * callback instead of throwing. Early failures call back on the caller's thread; otherwise the
 * callback runs from the dialog listener.
 */
package com.galnotra.sdk.base.manager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog
import com.tencent.captchasdk.CaptchaDialog
import com.tencent.captchasdk.CaptchaVerifyListener
import com.tencent.captchasdk.param.CaptchaParams
import com.tencent.captchasdk.param.HeimdallrCaptchaParams
import com.tencent.captchasdk.param.TencentCaptchaParams
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale

/**
 * Shows the captcha the server asked for (login errors 11027/11028) and turns its verdict into
 * extra params for the login retry: ticket/randstr (Tencent page) or captcha_id (own page). A
 * cancelled or failed captcha gives {captcha_cancel: "1"}, so the retry ends the login.
 */
object CaptchaManager {
    private const val TAG = "CaptchaManager"

    interface CaptchaResultCallback {
        fun onResult(result: Map<String, String>)
    }

    /**
     * One immutable map, returned for every cancel or failure.
     */
    private val CANCELLED = mapOf("captcha_cancel" to "1")

    @JvmStatic
    fun showCaptcha(activity: Activity?, data: JSONObject?, cb: CaptchaResultCallback) {
        val params = buildParams(data)
        // buildParams runs first, so a missing captcha_url is reported the same way as a missing
        // or finishing activity.
        if (activity == null || activity.isFinishing || params == null) {
            LLog.re(TAG, "cannot show captcha, activity = $activity, data = $data")
            cb.onResult(CANCELLED)
            return
        }
        // Posted so the dialog is created on the main thread; the activity may already be
        // finishing when this runs, which the catch turns into a cancel.
        Handler(Looper.getMainLooper()).post {
            try {
                CaptchaDialog(activity, params, CaptchaVerifyListener { result ->
                    cb.onResult(toLoginParams(result))
                }).show()
            } catch (e: Exception) {
                LLog.re(TAG, "show captcha failed: $e")
                cb.onResult(CANCELLED)
            }
        }
    }

    private fun buildParams(data: JSONObject?): CaptchaParams? {
        val url = data?.optString("captcha_url")
        if (url.isNullOrEmpty()) return null
        return if (data.optString("captcha_type") == "tencent") {
            // If reading SDKConfig.locale throws or gives null, the device default is used; a
            // French device, for example, gives userLanguage fr.
            val language = (runCatching { SDKConfig.locale }.getOrNull() ?: Locale.getDefault()).language
            // The option JSON is URL-encoded, so {"userLanguage":"fr"} becomes
            // %7B%22userLanguage%22%3A%22fr%22%7D.
            val opt = URLEncoder.encode(JSONObject().put("userLanguage", language).toString(), "utf-8")
            TencentCaptchaParams(url, data.optString("captcha_app_id"), opt)
        } else {
            // Any captcha_type other than "tencent", including none, uses the own page with only
            // the url.
            HeimdallrCaptchaParams(url)
        }
    }

    private fun toLoginParams(result: JSONObject?): Map<String, String> {
        if (result == null) return CANCELLED
        val ticket = result.optString("ticket")
        // The "tencent" page answers with ret 0 and a ticket; a missing ret reads as -1 and does
        // not match.
        if (result.optInt("ret", -1) == 0 && ticket.isNotEmpty()) {
            return mapOf("ticket" to ticket, "randstr" to result.optString("randstr"))
        }
        val captchaId = result.optString("captcha_id")
        // The own page answers with errorCode 0 and a captcha_id; a result matching neither shape
        // counts as a cancel.
        if (result.optInt("errorCode", -1) == 0 && captchaId.isNotEmpty()) {
            return mapOf("captcha_id" to captchaId)
        }
        return CANCELLED
    }
}
