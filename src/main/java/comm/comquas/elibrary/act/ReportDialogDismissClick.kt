/*
 * Click handler, usable as a (View) -> Unit, that dismisses the dialog it was given.
 */
package comm.comquas.elibrary.act

import android.view.View
import androidx.appcompat.app.AppCompatDialog

class ReportDialogDismissClick(private val dialog: AppCompatDialog): (View) -> Unit {
    override fun invoke(view: View) {
        dialog.dismiss()
    }
}
