/*
 * Handles a page's toast and alert requests. Each method parses a JSON string and posts the UI
 * work to ThreadManager's main-thread handler. Bad input is reported back to the page through
 * JSMessenger.sendFailMsgToJS with code -400 and the page's func name. Alert button clicks answer
 * through sendSuccessSimpleMsgToJS with the button's onClick name. Malformed JSON ends in the
 * catch blocks, and the page gets no reply.
 */
package com.galnotra.sdk.base.js.ui

import android.app.Activity
import android.widget.Toast
import com.galnotra.sdk.R
import com.galnotra.sdk.base.js.JSMessenger
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.common.widget.CommonToast
import com.galnotra.sdk.common.widget.ParkDialog
import org.json.JSONObject

object JSBridgeUIServiceImpl : JSBridgeUIService {
    override fun showToast(activity: Activity, str: String) {
        // Parsing happens before posting, so malformed JSON is caught here and no toast or JS
        // reply follows.
        try {
            val json = JSONObject(str)
            val uiHandler = ThreadManager.getUIHandler()
            uiHandler.post {
                val content = json.optString("content")
                // A missing duration reads as 0. Any value up to 2000, such as 0 or 1500, gives
                // LENGTH_SHORT, and 2001 or more gives LENGTH_LONG.
                val duration = json.optInt("duration")
                val func = json.optString("func")
                if (content.isBlank()) {
                    JSMessenger.sendFailMsgToJS(func, -400)
                    return@post
                }
                CommonToast.makeCommonText(
                    activity, content,
                    if (duration <= 2000) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                ).showAtCenter()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showAlert(activity: Activity, str: String) {
        try {
            val json = JSONObject(str)
            val content = json.optString("content")
            val title = json.optString("title")
            val buttons = json.optJSONArray("buttons")
            val func = json.optString("func")
            // Validation runs on the calling thread before anything is posted. A missing func
            // still triggers the fail call, with the empty string that optString returns.
            if (content.isBlank() || buttons == null || buttons.length() < 1) {
                JSMessenger.sendFailMsgToJS(func, -400)
                return
            }
            // The try block ends once the task is posted, so an exception thrown while building
            // the dialog later on the UI thread is not caught here.
            ThreadManager.getUIHandler().post {
                // A single button shows a dialog through setDefault and sends no reply to the
                // page.
                if (buttons.length() == 1) {
                    ParkDialog(activity)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(content)
                        .setDefault().show()
                } else if (buttons.length() == 2) {
                    var firstButton: JSONObject? = null
                    var lastButton: JSONObject? = null
                    // An entry that is not a JSON object leaves its button null. That gives a null
                    // title and a null func, so a click on it only dismisses the dialog.
                    if (buttons.opt(0) is JSONObject) {
                        firstButton = buttons.opt(0) as JSONObject
                    }
                    if (buttons.opt(1) is JSONObject) {
                        lastButton = buttons.opt(1) as JSONObject
                    }
                    val firstTitle = firstButton?.optString(
                        "title",
                        activity.getString(R.string.lilith_sdk_hint_cancel)
                    )
                    // optString returns an empty string for a missing onClick. The null checks
                    // below therefore skip the reply only for non-object entries.
                    val firstFunc = firstButton?.optString("onClick")
                    val lastTitle = lastButton?.optString(
                        "title",
                        activity.getString(R.string.lilith_sdk_new_confirm)
                    )
                    val lastFunc = lastButton?.optString("onClick")
                    // The first array entry becomes the negative button and the second the
                    // positive one. A missing title key falls back to the cancel or confirm
                    // string.
                    ParkDialog(activity)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(content)
                        .setNegativeBtn(firstTitle) {
                            it?.dismiss()
                            if (firstFunc == null) {
                                return@setNegativeBtn
                            }
                            JSMessenger.sendSuccessSimpleMsgToJS(firstFunc)
                        }
                        .setPositiveBtn(lastTitle) {
                            it?.dismiss()
                            if (lastFunc == null) {
                                return@setPositiveBtn
                            }
                            JSMessenger.sendSuccessSimpleMsgToJS(lastFunc)
                        }
                        .show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
