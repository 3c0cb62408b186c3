package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.base.model.User

/**
 * Auto login of [user], or of the remembered account when null. [sessionId] tags the login logs.
 */
open class AutoLoginParams(
    val user: User? = null,
    val sessionId: Int = 0
) : IAccountParams
