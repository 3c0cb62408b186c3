package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.common.constant.LoginType

/**
 * Third-party credentials from an authorization without SDK login.
 */
class AuthorizationParams(
    val loginType: LoginType,
    val openId: String?,
    val accessToken: String?,
    val authCode: String?
)
