package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

/** Auto login abroad (stored account, else Play Games, else guest). */
class AbroadAutoLoginParams : AutoLoginParams()

/** Email account with a password or a code (login, register and bind). */
class EmailLoginParams(val account: String?, val code: String?, val password: String?) : IAccountParams

/** A third-party login type. */
class ThirdAbroadParams(val type: LoginType?) : IAccountParams

/** Reset login of an email account with its code. */
class AbroadResetAccountParams(val account: String?, val code: String?) : IAccountParams

/** Set or forget password: account, code and the new password. */
class PassParams(val account: String?, val code: String?, val pwd: String?) : IAccountParams

/** Change password of the current account. */
class ChangePassParams(val account: String?, val oldPwd: String?, val newPwd: String?) : IAccountParams

/** Whether an account exists and has a password. */
class CheckAccountResult(val exists: Boolean, val hasPass: Boolean)

/** The account whose password was set. */
class PassResult(val account: String?)
