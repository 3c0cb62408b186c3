package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType

/** Auto login abroad (stored account, else Play Games, else guest). */
class AbroadAutoLoginParams @JvmOverloads constructor(user: User? = null, sessionId: Int = 0) :
    AutoLoginParams(user, sessionId)

/** Email account with a password or a code (login, register and bind). */
class EmailLoginParams @JvmOverloads constructor(
    var account: String? = null,
    var code: String? = null,
    var password: String? = null
) : IAccountParams

/** A third-party login type. */
class ThirdAbroadParams @JvmOverloads constructor(var type: LoginType? = null) : IAccountParams

/** Reset login of an email account with its code. */
class AbroadResetAccountParams @JvmOverloads constructor(
    var account: String? = null,
    var code: String? = null
) : IAccountParams

/** Set or forget password: account, code and the new password. */
class PassParams @JvmOverloads constructor(
    var account: String? = null,
    var code: String? = null,
    var pwd: String? = null
) : IAccountParams

/** Change password of the current account. */
class ChangePassParams @JvmOverloads constructor(
    var account: String? = null,
    var oldPwd: String? = null,
    var newPwd: String? = null
) : IAccountParams

/** Whether an account exists and has a password. */
class CheckAccountResult(val exists: Boolean, val hasPass: Boolean)

/** The account whose password was set. */
class PassResult(val account: String?)
