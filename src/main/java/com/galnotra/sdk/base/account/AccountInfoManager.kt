/*
 * Sends a remembered account's binding lookup through AccountRequestHandler and turns the reply's
 * bindings into the bound login types of a UserInfo. Success or failure reaches
 * AccountInfoCallback on the main thread.
 */
package com.galnotra.sdk.base.account

import android.os.Handler
import android.os.Looper
import com.galnotra.sdk.account.base.handler.AccountRequestHandler
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.handler.HandlerFactory
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.UserInfo
import com.galnotra.sdk.common.constant.LoginType
import org.json.JSONObject

/** What to look up about a remembered account. */
enum class AccountSearchType(val value: String) {
    SEARCH_BINDING_INFO("binding_info")
}

/**
 * Looks up a remembered account on the server (protocol 9) with its own uid and token.
 */
object AccountInfoManager {

    interface AccountInfoCallback {
        fun onSuccess(user: AutoLoginUser, info: UserInfo)
        fun onFail(user: AutoLoginUser, errCode: Int)
    }

    /** The callback runs on the main thread. */
    @JvmStatic
    fun getAccountInfo(user: AutoLoginUser, type: AccountSearchType, callback: AccountInfoCallback) {
        val main = Handler(Looper.getMainLooper())
        // A null token is sent as an empty string rather than left out.
        HandlerFactory.get(AccountRequestHandler::class.java).send(BaseProtoHandler.PROTO_ACCOUNT_INFO,
            mapOf("app_uid" to user.appUid.toString(), "app_token" to (user.appToken ?: ""), "search_type" to type.value)
        ) { success, errCode, data ->
            main.post {
                // A success with no data counts as a failure and passes on the errCode as
                // received.
                if (success && data != null) callback.onSuccess(user, parseBindings(data)) else callback.onFail(user, errCode)
            }
        }
    }

    /** bindings (type codes) plus lilith_bindings (type 1 by sub-type) as bound login types. */
    private fun parseBindings(data: JSONObject): UserInfo {
        val info = UserInfo()
        val bindings = data.optJSONArray("bindings")
        val lilith = data.optJSONArray("lilith_bindings")
        for (i in 0 until (bindings?.length() ?: 0)) {
            val type = bindings!!.optInt(i)
            // Type 1 expands into one entry per lilith_bindings object, keyed by its sub-type,
            // with its id as bound_id; other codes go in once with sub-type -1 and no extras. For
            // example, bindings [1, 3] with lilith_bindings [{type: 2, id: "a"}] adds
            // parseValue(1, 2) with bound_id a and then parseValue(3, -1). A type 1 with no
            // lilith_bindings adds nothing.
            if (type == 1) {
                for (j in 0 until (lilith?.length() ?: 0)) {
                    // Entries that are not JSON objects are skipped.
                    val binding = lilith!!.optJSONObject(j) ?: continue
                    info.addBoundLoginType(LoginType.parseValue(1, binding.optInt("type")),
                        mapOf("bound_id" to binding.optString("id")))
                }
            } else {
                info.addBoundLoginType(LoginType.parseValue(type, -1), HashMap())
            }
        }
        return info
    }
}
