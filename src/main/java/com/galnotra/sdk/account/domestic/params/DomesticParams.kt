package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType

/** Phone number and its code. */
class PhoneParams @JvmOverloads constructor(var phone: String? = null, var code: String? = null) : IAccountParams

/** Auto login at home. */
class DomesticAutoLoginParams @JvmOverloads constructor(user: User? = null, sessionId: Int = 0) :
    AutoLoginParams(user, sessionId)

/** A domestic third-party login type (QQ, WeChat, Weibo). */
class DomesticThirdPartyParams @JvmOverloads constructor(var type: LoginType? = null) : IAccountParams

/** Carrier one-key login token. */
class OneKeyLoginParams @JvmOverloads constructor(var token: String? = null) : IAccountParams
