/*
 * Forwards DouYin calls to a proxy class loaded by reflection, so the SDK runs whether or not that
 * class is present. When loading fails the proxy is null and every forwarded call does nothing.
 * Each public method catches and logs its exceptions instead of throwing them.
 */
package com.galnotra.sdk.base.strategy.douyin

import android.app.Activity
import android.text.TextUtils
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.common.util.FileUtils
import com.galnotra.sdk.common.util.LLog

internal object DouYinManager {

    private const val TAG = "DouYinManager"

    /**
     * Reflection is tried once on first use. A null result is kept, so a failed load is never
     * retried.
     */
    private val douYinBaseProxy by lazy { douYinBaseProxy() }

    fun douYinOnCreate(){
        try {
            // Only onCreate is gated by the config check; the other methods call the proxy
            // directly.
            if (douYinIsValid()){
                douYinBaseProxy?.onCreate()
            }else{
                LLog.w(TAG,"douyin is invalid")
            }
        }catch (e:Exception){
            LLog.d(TAG,"create dou_yin fail "+e.message)
        }
    }


    fun douYinInit(activity: Activity?, callback: DouYinResultCallback){
        try {
            douYinBaseProxy?.init(activity,callback)
        }catch (e:Exception){
            LLog.d(TAG,"init dou_yin fail "+e.message)
        }
    }
    fun douYinSetGameActivity(activity: Activity?){
        try {
            douYinBaseProxy?.setGameActivity(activity)
        }catch (e:Exception){
            LLog.e(TAG,"setGameActivity exception: $e")
        }
    }

    fun douYinLoginByGameAccount(activity: Activity, callback: DouYinResultCallback){
        try {
            douYinBaseProxy?.loginByGameAccount(activity,callback)
        }catch (e:Exception){
            LLog.d(TAG,"login dou_yin fail "+e.message)
        }
    }


    fun douYinRequestPay(activity: Activity,payValue:Int,payName:String?,payDesc:String?,
                                payContext:String?,currency:String?,goodsId:String?, notifyArea:String?){
        try {
            douYinBaseProxy?.requestPay(activity,payValue,payName,payDesc,payContext,currency,goodsId,notifyArea)
        }catch (e:Exception){
            LLog.d(TAG,"pay dou_yin fail "+e.message)
        }
    }

    private fun douYinBaseProxy():DouYinBaseProxy?{
        try {
            // The proxy needs a public no-argument constructor. A missing class, failed
            // construction or wrong type all return null.
            val clazz = Class.forName("com.galnotra.sdk.base.strategy.pay.douyin.DouYinProxy")
            return clazz.newInstance() as DouYinBaseProxy
        }catch (e:Exception){
            LLog.w(TAG,"DouYin Proxy is NULL, $e")
            return null
        }
    }

    fun douYinIsValid():Boolean{
        val application = LilithSDK.getInstance().application
        val jsonObject = FileUtils.loadJSONFromAsset(application, "config.json")
        // Valid only when assets/config.json loads and has a non-empty app_id. A missing key makes
        // getString throw, which douYinOnCreate catches and logs.
        return null != jsonObject && !TextUtils.isEmpty(jsonObject.getString("app_id"))
    }

}
