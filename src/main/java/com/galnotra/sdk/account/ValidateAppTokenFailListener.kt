/*
 * Reacts to protocol results that report an invalid app token, other than the login request
 * itself. It disables auto-login, cancels the compliance heartbeat and broadcasts the
 * invalid-token notification. When the SDK has a UI, it also closes all recorded activities after
 * 500 ms and shows one non-cancelable dialog whose button starts a re-login. An observer
 * registered when the object first initialises dismisses that dialog once a login or account
 * switch finishes. The dialog field holds the single dialog instance shared between these paths.
 */
package com.galnotra.sdk.account

import android.os.Bundle
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.R
import com.galnotra.sdk.SDKObserver
import com.galnotra.sdk.account.login.ui.ReLogin
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.base.ActivityRecord
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.handler.BaseProtoHandler
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.base.observer.Observables
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.constant.ErrorConstants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.widget.ParkDialog
import com.galnotra.sdk.compliance.ComplianceService
import org.json.JSONObject

/**
 * 监听验证app token失败返回
 */
object ValidateAppTokenFailListener : BaseProtoHandler.ProtoResultListener {

    /**
     * Runs once, when the object is first accessed. The observer is registered a single time, no
     * matter how many results are handled.
     */
    init {
        Observables.getPublic().addObserver(object : SDKObserver() {
            override fun onLoginFinish(appUid: Long, appToken: String, loginType: LoginType?) {
                dialog?.dismiss()
            }

            override fun onSwitchAccountFinish(appUid: Long, appToken: String, loginType: LoginType?) {
                dialog?.dismiss()
            }
        })
    }

    override fun onComplete(
        cmd: Int,
        requestAttrs: MutableMap<String, String>?,
        extra: Bundle?,
        bSuccess: Boolean,
        errCode: Int,
        data: JSONObject?,
        result: JSONObject?
    ) {
        // All other errors, and successful results, are ignored here.
        if (!ErrorConstants.isTokenInvalidError(errCode)) {
            return
        }

        //避免在自登录时走到这个弹窗
        if (cmd == BaseProtoHandler.PROTO_LOGIN) {
            return
        }

        LLog.d("validate app token fail, cmd=$cmd")

        // These steps run even without a UI, so token invalidation always stops auto-login and the
        // heartbeat before any dialog logic.
        AutoLoginUtil.disableAutoLogin()
        val complianceService =
            ServiceManager.getInstance().get(ComplianceService::class.java)
        complianceService?.cancelHeartBeat()

        AccountNotification.notifyAppTokenInvalid()

        if (SDKConfig.isWithoutUI()) {
            return
        }

        //这里延迟显示弹窗
        ThreadManager.getUIHandler().postDelayed({
            //关闭所有页面
            ActivityRecord.getInstance().finishAll()

            // Activities have already been closed at this point. The check only stops a second
            // dialog from stacking when several requests fail within the delay.
            if (dialog?.isShowing == true) {
                return@postDelayed
            }

            // If LilithSDK has no current activity, no dialog is shown and the field stays
            // unchanged.
            val topActivity = LilithSDK.getInstance().activity ?: return@postDelayed
            val loginAgainDialog = ParkDialog(topActivity).setDefault()
                .setMessage(R.string.lilith_sdk_account_token_invalid)
                .setMiddleBtn(R.string.lilith_sdk_login_again) {
                    ReLogin.reLogin(topActivity)
                }.setCancelable(false)
                .show()
            // The field is cleared only when the dialog being dismissed is the one still stored. A
            // late dismissal of an older dialog therefore cannot wipe out a newer one.
            loginAgainDialog.setOnDismissListener {
                if (dialog == loginAgainDialog) {
                    dialog = null
                }
            }
            dialog = loginAgainDialog
        }, 500)
    }

    /**
     * Accessed from the UI-handler callback and from the observer.
     */
    private var dialog: ParkDialog? = null


}
