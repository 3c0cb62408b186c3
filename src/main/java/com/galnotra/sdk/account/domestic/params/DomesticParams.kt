package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

/** Phone number and its code. */
class PhoneParams(val phone: String?, val code: String?) : IAccountParams

/** Auto login at home. */
class DomesticAutoLoginParams : AutoLoginParams()

/** A domestic third-party login type (QQ, WeChat, Weibo). */
class DomesticThirdPartyParams(val type: LoginType?) : IAccountParams

/** Carrier one-key login. */
class OneKeyLoginParams : IAccountParams
