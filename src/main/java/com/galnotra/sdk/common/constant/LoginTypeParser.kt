package com.galnotra.sdk.common.constant

import com.galnotra.sdk.common.util.ParamsUtils

/**
 * Reads the login type of a protocol request from its "type" and "auth_type" attributes.
 */
object LoginTypeParser {

    @JvmStatic
    fun parseLoginTypeFromAttrs(attrs: Map<String, String>?): LoginType {
        if (attrs == null) return LoginType.TYPE_NONE
        val type = ParamsUtils.safeParseInteger(attrs["type"])
        val authType = attrs["auth_type"]?.let { ParamsUtils.safeParseInteger(it) } ?: -1
        return LoginType.parseValue(type, authType)
    }
}
