package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.common.constant.LoginType

/**
 * Extra detail of a failed login: the login type that failed and any values the server sent.
 */
class ExtraInfo() {
    var loginType: LoginType? = null
    var data: Map<String, Any?> = emptyMap()

    constructor(loginType: LoginType?) : this() {
        this.loginType = loginType
    }

    constructor(data: Map<String, Any?>) : this() {
        this.data = data
        this.loginType = data["loginType"] as? LoginType
    }

    override fun toString(): String = "ExtraInfo(loginType=$loginType, data=$data)"
}
