/*
 * Thin wrapper over ReporterCenter: the two parameter getters pass straight through on the
 * caller's thread, while client logs are handed off to a background executor.
 */
package com.galnotra.sdk.report

import android.content.Context
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.base.report.ReporterCenter

object LLHReport{
    var validAds: List<Int> = ArrayList()
    fun embeddedAdsSDK():List<Int>{
        return validAds
    }

    fun getSLSTagParam(context: Context): Map<String, String> {
        return ReporterCenter.getInstance().getSLSTagParam(context)
    }

    fun getSLSCommonParam(): Map<String, String> {
        return ReporterCenter.getInstance().slsCommonParam
    }

    /**
     * Returns at once. A blank type or empty content is dropped silently; otherwise the send runs
     * later on the short-task executor.
     */
    fun sendClientLog(type: String?, content: HashMap<String, String>?) {
        if (!type.isNullOrBlank() && !content.isNullOrEmpty()) {
            ThreadManager.getInstance().shortTaskExecutor.execute { ReporterCenter.getInstance().sendClientLog(type, content) }
        }
    }
}
