package com.galnotra.sdk.base.strategy

import android.app.Activity
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.runOnUiThread
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object InitManager {

    private const val TAG = "InitManager"

    /**
     * SupervisorJob keeps one failed init coroutine from cancelling the scope, so later launches
     * still run. Work runs on the IO dispatcher.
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
        val job = initScope.launch(block = initParkWayConfigInfoBlock(parkWayEnvId, activity))
        return job
    }

    /**
     * 展示协议弹框
     *
     */
    private fun showProtocolIfNeeded(activity: Activity?): Job {
        return MainScope().launch(block = showProtocolBlock(activity))
    }

    private fun handleShowProtocolError(e: Exception) {
        LLog.e(TAG, "showProtocol error", e)
        // Only GeneralException carries an error code; any other exception is reported as "-1".
        onInitFail(
            if (e is GeneralException) e.errCode.toString() else "-1"
        )
    }


    private fun onInitSuccess() {
        LLog.d(TAG, "onParkwayInitSuccess")
        val context = SDKRuntime.getInstance().applicationContext
        LLog.setSLSLogLevel(SDKRuntime.getInstance().configParmsInfo.slsLogLevel)
        MainScope().launch(block = onInitSuccessBlock(context))
    }

    private fun onInitFail(errorCode: String?) {
        LLog.d(TAG, "onParkwayInitFail: $errorCode")
        // The callback is delivered on the UI thread. A null errorCode is passed as an empty
        // string, and nothing happens when no callback is set.
        runOnUiThread {
            val callback = LilithSDK.getInstance().parkInitCallback
            callback?.initFail(errorCode ?: "")
        }
    }

}
