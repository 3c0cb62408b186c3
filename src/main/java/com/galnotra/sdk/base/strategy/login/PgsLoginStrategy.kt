/*
 * Runs the Play Games pre-login step: it asks the registered Play Games component for a sign-in
 * result and passes auth_code and player_id on to the login request. If the component is not
 * registered, it fails at once with ERR_NOT_AVAILABLE.
 */
package com.galnotra.sdk.base.strategy.login

import android.app.Activity
import com.galnotra.sdk.Callback
import com.galnotra.sdk.base.manager.ManagerCenter
import com.galnotra.sdk.common.constant.LoginType

/**
 * Play Games login: signs the player in through the Play Games component (7) and sends its
 * auth_code and player_id.
 */
class PgsLoginStrategy(activity: Activity?, listener: PreLoginListener?) :
    BaseLoginStrategy(activity, LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN, listener) {

    override fun preLogin(result: PreLoginResult) {
        val manager = ManagerCenter.getInstance().getComponent(PlayGamesManager.COMPONENT_ID)
        if (manager == null) {
            result.onFail(PlayGamesManager.ERR_NOT_AVAILABLE)
            return
        }
        // The component answers through the Callback, possibly on a Play services thread, so the
        // result is reported from inside this lambda and not after invoke returns.
        manager.invoke(PlayGamesManager.METHOD_GET_AUTH_CODE, Callback { success, errCode, data ->
            val authCode = data?.getString("auth_code")
            val playerId = data?.getString("player_id")
            if (success && !authCode.isNullOrEmpty() && !playerId.isNullOrEmpty()) {
                result.onSuccess(mapOf("auth_code" to authCode, "player_id" to playerId))
            } else {
                // A failure reported with errCode 0, or a success missing either value, still gets
                // the nonzero ERR_NOT_SIGNED_IN, so this step never fails with code 0.
                result.onFail(if (errCode != 0) errCode else PlayGamesManager.ERR_NOT_SIGNED_IN)
            }
        })
    }
}
