package com.galnotra.sdk.base.config

import android.content.Context
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.constant.AreaCodeType
import com.galnotra.sdk.common.constant.PublisherType
import java.util.Locale

/**
 * Process-wide SDK state set by the host (context, locale, area, publisher). The
 * configuration itself lives in [SDKRuntime], so both always agree.
 */
object SDKConfig {
    /** Set by [SDKRuntime.init] (from LilithSDK.init). */
    lateinit var context: Context

    var locale: Locale? = null

    var area: AreaCodeType = AreaCodeType.TYPE_ABROAD

    var publisherType: PublisherType? = null

    private var withoutUI = false

    /** True when the SDK must show no dialogs of its own. */
    fun isWithoutUI(): Boolean = withoutUI

    fun setWithoutUI(value: Boolean) {
        withoutUI = value
    }

    /** Every area but the domestic one is foreign; Vietnam counts as foreign. */
    @get:JvmName("isForeignValue")
    val isForeign: Boolean
        get() = area != AreaCodeType.TYPE_DOMESTIC

    fun isForeign(): Boolean = isForeign

    @get:JvmName("configParamsValue")
    val configParams: ConfigParams
        get() = SDKRuntime.getInstance().configParamsInfo

    fun getConfigParams(): ConfigParams = configParams

    fun isFarlight(): Boolean = publisherType == PublisherType.TYPE_FARLIGHT
}
