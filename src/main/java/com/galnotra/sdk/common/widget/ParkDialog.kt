/*
 * The constructor puts the layout into a title-less Dialog and caches the five views, so later
 * setters only change those views. Button setters choose the layout through visibility: the middle
 * setter hides the pair, and each pair setter hides the middle, so the last one called decides.
 * show and dismiss check the dialog's state first, so repeated calls do nothing.
 */
package com.galnotra.sdk.common.widget

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.galnotra.sdk.R

/**
 * SDK alert built around a plain Dialog, so that the chained setters and show() can return the
 * builder itself. It shows either one middle button or a negative/positive pair. A button click
 * calls its callback with this dialog and then dismisses it. Call it on the UI thread.
 */
class ParkDialog(private val activity: Activity) {

    private val dialog: Dialog = Dialog(activity)
    private val tvTitle: TextView
    private val tvMessage: TextView
    private val btnNegative: Button
    private val btnMiddle: Button
    private val btnPositive: Button

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.lilith_sdk_park_dialog)
        // The !! makes an id missing from the layout fail here, at construction, rather than in a
        // later setter.
        tvTitle = dialog.findViewById<TextView>(R.id.lilith_sdk_park_dialog_title)!!
        tvMessage = dialog.findViewById<TextView>(R.id.lilith_sdk_park_dialog_message)!!
        btnNegative = dialog.findViewById<Button>(R.id.lilith_sdk_park_dialog_negative)!!
        btnMiddle = dialog.findViewById<Button>(R.id.lilith_sdk_park_dialog_middle)!!
        btnPositive = dialog.findViewById<Button>(R.id.lilith_sdk_park_dialog_positive)!!
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    fun setCancelable(cancelable: Boolean): ParkDialog {
        dialog.setCancelable(cancelable)
        // Outside touches follow the same flag, so a non-cancelable dialog can be closed neither
        // by back nor by tapping outside.
        dialog.setCanceledOnTouchOutside(cancelable)
        return this
    }

    fun setTitle(title: String?): ParkDialog {
        tvTitle.text = title
        // A null or empty title sets the view to GONE, so the layout keeps no space for it.
        tvTitle.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        return this
    }

    fun setTitle(title: Int): ParkDialog = setTitle(activity.getString(title))

    fun setMessage(message: String?): ParkDialog {
        tvMessage.text = message
        return this
    }

    fun setMessage(message: Int): ParkDialog = setMessage(activity.getString(message))

    /** Installs a confirm middle button that only dismisses; title and message are left as set. */
    fun setDefault(): ParkDialog = setMiddleBtn(R.string.lilith_sdk_new_confirm, null)

    fun setMiddleBtn(text: Int, cb: ((ParkDialog?) -> Unit)?): ParkDialog {
        btnNegative.visibility = View.GONE
        btnPositive.visibility = View.GONE
        // Both pair buttons are hidden even if they were set earlier; the text is read from the
        // string resource id.
        bind(btnMiddle, activity.getString(text), cb)
        return this
    }

    fun setNegativeBtn(text: String?, cb: ((ParkDialog?) -> Unit)?): ParkDialog {
        btnMiddle.visibility = View.GONE
        // A null text falls back to the cancel string; the positive button keeps whatever
        // visibility it already has.
        bind(btnNegative, text ?: activity.getString(R.string.lilith_sdk_hint_cancel), cb)
        return this
    }

    fun setNegativeBtn(text: Int, cb: ((ParkDialog?) -> Unit)?): ParkDialog =
        setNegativeBtn(activity.getString(text), cb)

    fun setPositiveBtn(text: String?, cb: ((ParkDialog?) -> Unit)?): ParkDialog {
        btnMiddle.visibility = View.GONE
        bind(btnPositive, text ?: activity.getString(R.string.lilith_sdk_new_confirm), cb)
        return this
    }

    fun setPositiveBtn(text: Int, cb: ((ParkDialog?) -> Unit)?): ParkDialog =
        setPositiveBtn(activity.getString(text), cb)

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): ParkDialog {
        dialog.setOnDismissListener(listener)
        return this
    }

    fun show(): ParkDialog {
        // Nothing is shown while the activity is finishing, and a second show while the dialog is
        // visible is ignored.
        if (!activity.isFinishing && !dialog.isShowing) {
            dialog.show()
        }
        return this
    }

    fun dismiss() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    private fun bind(button: Button, text: String, cb: ((ParkDialog?) -> Unit)?) {
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            // The callback runs before dismiss, so it still sees the dialog showing; if it
            // dismisses the dialog itself, the isShowing check makes this dismiss a no-op.
            cb?.invoke(this)
            dismiss()
        }
    }
}
