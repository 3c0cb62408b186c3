/*
 * Starts scan-to-login, but only while the TYPE_SHOW_SCAN common switch allows it. With more than
 * one saved auto-login user, it shows a picker, and the chosen user's binding info is fetched
 * through AccountInfoManager. Otherwise, a guest goes to a bind prompt unless the
 * lilith_sdk_switcher_pup_auth config flag is true. Anyone else goes straight to
 * LilithScanActivity, with the last auto-login user's name, type, uid and token as extras. The
 * picker is kept in a field so that the bind prompt can close it after opening the bind screen.
 */
package com.galnotra.sdk.base.scanlogin

import android.app.Activity
import android.content.Intent
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.R
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.account.AccountInfoManager
import com.galnotra.sdk.base.account.AccountSearchType
import com.galnotra.sdk.base.activity.LilithScanActivity
import com.galnotra.sdk.base.autologin.AutoLoginUI
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.autologin.ParkSelectedAutoLoginDialog
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.strategy.DependencyManager
import com.galnotra.sdk.common.constant.CommonSwitchType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.widget.ParkDialog
import kotlin.jvm.JvmStatic

object ScanLoginManager {
    private const val TAG = "ScanLoginUtils"

    /**
     * Holds the picker last shown by scanLogin. dismissScanAccountList closes it, but the
     * reference is never cleared, so a later call dismisses the same instance again.
     */
    private var accountDialog: ParkSelectedAutoLoginDialog? = null

    @JvmStatic
    fun scanLoginValid(): Boolean {
        return DependencyManager.getInstance().commonSwitchValid(CommonSwitchType.TYPE_SHOW_SCAN)
    }

    fun scanLogin(activity: Activity) {
        if (!scanLoginValid()) {
            LLog.re(TAG, "login_scan is inValid")
            return
        }

        // Exactly one saved user, or none, takes the else branch. There the last auto-login user
        // is used without asking.
        if (AutoLoginUtil.reversedAutoLoginUsers.size > 1) {
            //多账号
            accountDialog = ParkSelectedAutoLoginDialog(
                activity,
                AutoLoginUtil.reversedAutoLoginUsers
            )
                .setTitle(SDKConfig.context?.getString(R.string.lilith_sdk_select_account))
                .setCancelable(false)
                .setClosable(true)
                .setSingleConfirmBtn(SDKConfig.context?.getString(R.string.lilith_sdk_new_login)) {
                    checkUserDetail(activity, it)
                }
                .show()
        } else {
            // A guest goes to the bind prompt only while the config flag is false or absent. With
            // the flag true, guests proceed to the scan screen like bound users.
            if (checkUserIsGuest() && !SDKRuntime.getInstance().getReadableConfigInfo()
                    .getBoolean("lilith_sdk_switcher_pup_auth", false)){
                //游客
                showBindDialog(activity)
            } else {
                //正常用户
                checkScanPermission(activity, AutoLoginUtil.getLastAutoLoginUser())
            }
        }
    }

    private fun checkUserDetail(activity: Activity, user: AutoLoginUser) {
        AccountInfoManager.getAccountInfo(
            user,
            AccountSearchType.SEARCH_BINDING_INFO,
            CheckUserDetailCallback(activity, user)
        )
    }

    private fun checkUserIsGuest(): Boolean {
        // Starts as true, so a null current user counts as a guest and leads to the bind prompt.
        var isGuest = true
        val user: User? = LilithSDK.getInstance().queryCurrentUser()
        if (user != null) {
            // Foreign builds check the abroad bindings and other builds the domestic ones. Having
            // at least one bound account makes the user not a guest.
            isGuest = if (SDKConfig.isForeign) {
                !user.userInfo.abroadHasBindAnyOne()
            } else {
                !user.userInfo.domesticHasBindAnyOne()
            }
        } else {
            LLog.re(TAG, "scan login checkUserIsGuest: user is null")
        }
        return isGuest
    }

    fun checkScanPermission(activity: Activity, autoLoginUser: AutoLoginUser?) {
        if (autoLoginUser != null) {
            val nickName = AutoLoginUI.getFinalName(
                activity,
                autoLoginUser.name,
                autoLoginUser.loginType
            )
            val loginType = autoLoginUser.loginType
            LLog.d(TAG, "checkScanPermission, nickName = $nickName, type = ${loginType.loginType}")
            val intent = Intent(activity, LilithScanActivity::class.java)
            intent.putExtra("nick_name", nickName)
            intent.putExtra("login_type", loginType.loginType)
            intent.putExtra("app_uid", autoLoginUser.appUid)
            intent.putExtra("app_token", autoLoginUser.appToken)
            // A null user only logs a warning and opens nothing.
            activity.startActivity(intent)
        } else {
            LLog.w(TAG, "user null")
        }
    }

    fun showBindDialog(activity: Activity) {
        ParkDialog(activity)
            .setMessage(R.string.lilith_park_sdk_scan_login_camera_guest)
            .setCancelable(false)
            .setTitle(R.string.lilith_park_sdk_uiless_common_dialog_title)
            .setPositiveBtn(R.string.lilith_park_sdk_scan_login_camera_guest_confirm) {
                it?.dismiss()
                try {
                    // The bind screen is looked up by class name at runtime. In a build without
                    // that class, Class.forName throws, the catch logs it, and the picker stays
                    // open because dismissScanAccountList is never reached.
                    val clazz = if (SDKConfig.isForeign) {
                        Class.forName("com.galnotra.sdk.special.uiless.UILessBindActivity")
                    } else {
                        Class.forName("com.galnotra.sdk.special.uiless.domestic.UILessDomesticUserInfoActivity")
                    }
                    val intent = Intent(activity, clazz)
                    activity.startActivity(intent)
                    dismissScanAccountList()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            .setNegativeBtn(R.string.lilith_sdk_hint_cancel) {
                it?.dismiss()
            }
            .show()
    }

    internal fun compareCurrentUser(autoLoginUser: AutoLoginUser?): Boolean {
        val currentUser = AutoLoginUtil.getLastAutoLoginUser()
        // Returns true only when both users exist and share an appUid. For example, two entries
        // with uid 42 match even if their tokens differ.
        return autoLoginUser != null && currentUser != null && currentUser.appUid == autoLoginUser.appUid
    }

    fun dismissScanAccountList() {
        if (accountDialog != null) {
            accountDialog!!.dismiss()
        }
    }
}
