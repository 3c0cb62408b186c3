package com.galnotra.sdk.presetdata

import java.util.concurrent.ConcurrentHashMap

/**
 * Extra request parameters the game sets per module; ACCOUNT ones go into every login request.
 */
object PresetDataManager {

    private val presetData = ConcurrentHashMap<LLHLogPresetDataType, Map<String, String>>()

    fun getPresetData(type: LLHLogPresetDataType): Map<String, String> = presetData[type] ?: emptyMap()

    fun setPresetData(type: LLHLogPresetDataType, data: Map<String, String>) {
        presetData[type] = HashMap(data)
    }
}
