package com.galnotra.sdk.base.scanlogin

import android.app.Activity
import android.widget.Toast
import com.galnotra.sdk.R
import com.galnotra.sdk.base.account.AccountInfoManager
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.UserInfo
import com.galnotra.sdk.common.util.LLog

/**
 * Routes the account picked for scan login: a bound account goes on to the scan screen, the
 * current guest is asked to bind first, and another guest only gets a hint (binding acts on the
 * current account).
 */
class CheckUserDetailCallback(private val activity: Activity, private val user: AutoLoginUser) :
    AccountInfoManager.AccountInfoCallback {

    override fun onSuccess(user: AutoLoginUser, info: UserInfo) {
        val bound = if (SDKConfig.isForeign) info.abroadHasBindAnyOne() else info.domesticHasBindAnyOne()
        when {
            bound -> ScanLoginManager.checkScanPermission(activity, this.user)
            ScanLoginManager.compareCurrentUser(this.user) -> ScanLoginManager.showBindDialog(activity)
            else -> Toast.makeText(activity, R.string.lilith_park_sdk_scan_login_camera_guest, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFail(user: AutoLoginUser, errCode: Int) {
        LLog.re("CheckUserDetailCallback", "account info of ${user.appUid} failed: $errCode")
        Toast.makeText(activity, activity.getString(R.string.lilith_sdk_error_code, errCode), Toast.LENGTH_SHORT).show()
    }
}
