/*
 * Builds the whole picker once, in the constructor, from the given accounts, so later setters only
 * change text, visibility, flags and the confirm listener. Rows map to accounts by id: each radio
 * id is its list index plus one, and the confirm click subtracts one to find the account. Clicking
 * confirm does not close the dialog; the listener has to call dismiss if it wants that.
 */
package com.galnotra.sdk.base.autologin

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.galnotra.sdk.base.model.AutoLoginUser

/**
 * Account picker around a plain Dialog (chained setters return the builder): one row per
 * remembered account, an optional close button and a confirm button that hands the selected
 * account to its listener. Call it on the UI thread.
 */
class ParkSelectedAutoLoginDialog(private val activity: Activity, private val users: List<AutoLoginUser>) {

    private val dialog = Dialog(activity)
    private val title = TextView(activity)
    private val close = Button(activity)
    private val group = RadioGroup(activity)
    private val confirm = Button(activity)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        // 16 dp converted to pixels, e.g. a density of 2.0 gives 32 px of padding on every side.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        root.setPadding(padding, padding, padding, padding)
        close.text = "×"
        close.visibility = View.GONE
        close.setOnClickListener { dismiss() }
        users.forEachIndexed { index, user ->
            val row = RadioButton(activity)
            // Ids start at 1, so three accounts get ids 1, 2 and 3; confirm undoes the offset.
            row.id = index + 1
            row.text = AutoLoginUI.getFinalName(activity, user.name, user.loginType) + " (" + user.appUid + ")"
            group.addView(row)
        }
        // The first account is preselected. With no accounts nothing is checked, and confirm then
        // does nothing.
        if (users.isNotEmpty()) group.check(1)
        // The order of these calls is the top-to-bottom order on screen: close, title, accounts,
        // confirm.
        root.addView(close)
        root.addView(title)
        root.addView(group)
        root.addView(confirm)
        dialog.setContentView(root)
    }

    fun setTitle(text: String?): ParkSelectedAutoLoginDialog {
        title.text = text
        return this
    }

    fun setCancelable(cancelable: Boolean): ParkSelectedAutoLoginDialog {
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)
        return this
    }

    fun setClosable(closable: Boolean): ParkSelectedAutoLoginDialog {
        close.visibility = if (closable) View.VISIBLE else View.GONE
        return this
    }

    fun setSingleConfirmBtn(text: String?, listener: (AutoLoginUser) -> Unit): ParkSelectedAutoLoginDialog {
        confirm.text = text
        // Replaces any earlier listener, so only the last call's listener runs.
        confirm.setOnClickListener {
            // With nothing checked the id is -1, giving index -2; getOrNull returns null and the
            // click is ignored.
            val selected = users.getOrNull(group.checkedRadioButtonId - 1) ?: return@setOnClickListener
            listener(selected)
        }
        return this
    }

    fun show(): ParkSelectedAutoLoginDialog {
        // Skipped while the activity is finishing, since a dialog cannot be shown over it then.
        if (!activity.isFinishing) dialog.show()
        return this
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
