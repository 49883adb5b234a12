package comm.comquas.abcpay.uty

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import comm.comquas.elibrary.act.login.LoginActivity
import java.util.Calendar

/**
 * The app's dialogs, built in code. Every dialog reports back through a callback with the action
 * key it was opened with; pressOk is true for the positive button.
 */
object MyDialogUty {

    interface MyDialogCallback<T> {
        fun myDialogCallback(action: String, pressOk: Boolean, requireData: T?)
    }

    interface MyDialogCallback2<T> {
        fun myDialogCallback(action: String, pressOk: Boolean, requireData1: T?, requireData2: T?)
    }

    /**
     * One button; the callback (if any) gets pressOk = true when it is pressed.
     */
    fun showInfoDialog(
        context: Context,
        callback: MyDialogCallback<String>? = null,
        action: String = "",
        title: String,
        message: String,
        positiveButtonTitle: String
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonTitle) { _, _ ->
                callback?.myDialogCallback(action, true, null)
            }
            .show()
    }

    /**
     * A non-cancelable spinner, already shown; the caller dismisses it.
     */
    fun showLoadingDialog(context: Context): AppCompatDialog {
        val dialog = AppCompatDialog(context)
        val frameLayout = FrameLayout(context)
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        frameLayout.setPadding(padding, padding, padding, padding)
        frameLayout.addView(ProgressBar(context))
        dialog.setContentView(
            frameLayout,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    /**
     * Positive and negative buttons; the callback gets pressOk true or false.
     */
    fun showSimpleDialog(
        context: Context,
        callback: MyDialogCallback<String>?,
        action: String,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ ->
                callback?.myDialogCallback(action, true, null)
            }
            .setNegativeButton(negativeText) { _, _ ->
                callback?.myDialogCallback(action, false, null)
            }
            .show()
    }

    /**
     * An OK/Cancel confirmation.
     */
    fun alertDialogDefault(
        context: Context,
        callback: MyDialogCallback<String>?,
        action: String,
        title: String,
        message: String
    ) {
        showSimpleDialog(
            context, callback, action, title, message,
            context.getString(android.R.string.ok), context.getString(android.R.string.cancel)
        )
    }

    /**
     * An OK-only message that cannot be dismissed without pressing OK.
     */
    fun alertDialogNetworkDefaultOK(
        context: Context,
        callback: MyDialogCallback<String>?,
        action: String,
        title: String,
        message: String
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                callback?.myDialogCallback(action, true, null)
            }
            .show()
    }

    /**
     * Guests are told to log in; the positive button opens the login screen.
     */
    fun defaultActionForGuestUser(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Login Required")
            .setMessage("Please log in to use this feature.")
            .setPositiveButton("Login") { _, _ ->
                context.startActivity(Intent(context, LoginActivity::class.java))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun defaultActionForDownloadNull(context: Context) {
        showInfoDialog(
            context, null, "", "Download", "There is no file to download.",
            context.getString(android.R.string.ok)
        )
    }

    fun defaultActionForDownloadURLNotValid(context: Context) {
        showInfoDialog(
            context, null, "", "Download", "The download link is not valid.",
            context.getString(android.R.string.ok)
        )
    }

    /**
     * A year wheel from 1900 to this year; the picked year comes back as text in requireData.
     */
    fun yearPickerDialog(
        context: Context,
        callback: MyDialogCallback<String>?,
        action: String,
        title: String,
        positiveText: String
    ) {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val numberPicker = NumberPicker(context)
        numberPicker.minValue = 1900
        numberPicker.maxValue = currentYear
        numberPicker.value = currentYear
        numberPicker.wrapSelectorWheel = false

        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(numberPicker)
            .setPositiveButton(positiveText) { _, _ ->
                callback?.myDialogCallback(action, true, numberPicker.value.toString())
            }
            .show()
    }

    /**
     * A single choice of the approval actions. requireData1 is the chosen action key sent on to
     * the server, requireData2 is extra given back unchanged.
     */
    fun approvalActionDialog(
        context: Context,
        callback: MyDialogCallback2<String>?,
        action: String,
        title: String,
        okText: String,
        cancelText: String,
        extra: String
    ) {
        val actions = linkedMapOf("Approve" to "approve", "Reject" to "reject")
        var checked = 0

        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(actions.keys.toTypedArray(), checked) { _, which ->
                checked = which
            }
            .setPositiveButton(okText) { _, _ ->
                callback?.myDialogCallback(action, true, actions.values.elementAt(checked), extra)
            }
            .setNegativeButton(cancelText) { _, _ ->
                callback?.myDialogCallback(action, false, null, extra)
            }
            .show()
    }

    /**
     * A list of the map's keys; tapping one gives its value back as requireData.
     */
    fun showSingleChoiceDialog(
        context: Context,
        title: String,
        action: String,
        dataMap: LinkedHashMap<String, String>,
        callback: MyDialogCallback<String>?
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(dataMap.keys.toTypedArray()) { _, which ->
                callback?.myDialogCallback(action, true, dataMap.values.elementAt(which))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The photo-source dialog: the left button gives "take" (camera), the right one "pick"
     * (gallery), both with action "" and pressOk = true.
     */
    fun showDialogDefaultLoading(
        context: Context,
        title: String,
        message: String,
        leftBtn: String,
        rightBtn: String,
        callbackListener: MyDialogCallback<String>?
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(leftBtn) { _, _ ->
                callbackListener?.myDialogCallback("", true, "take")
            }
            .setPositiveButton(rightBtn) { _, _ ->
                callbackListener?.myDialogCallback("", true, "pick")
            }
            .show()
    }
}
