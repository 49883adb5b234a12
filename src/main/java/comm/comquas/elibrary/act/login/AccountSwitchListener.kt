/*
 * Click handler that cycles the login form to the next saved account after the one whose email
 * matches the name field, wrapping around. It reads the name field, picks an index, then fills
 * both fields and shows a toast naming the account type.
 */
package comm.comquas.elibrary.act.login

import android.view.View
import android.widget.EditText

import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R

internal class AccountSwitchListener(
    private val activity: LoginActivity,
    private val accList: ArrayList<Account>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val pos = accList.indexOf(accList.find { element ->
            element.email == activity.findViewById<EditText>(R.id.etName).text.toString()
        })
        // A missing email gives pos -1, so it goes to index 0. The last index also wraps to 0.
        // With three accounts, a match at 1 gives 2. The list must not be empty, because index 0
        // is read.
        val curPos = if (pos == accList.size-1) 0 else pos+1

        activity.findViewById<EditText>(R.id.etName).setText(accList[curPos].email)
        activity.findViewById<EditText>(R.id.etPassword).setText(accList[curPos].pwd)
        MyApp.showToast("switch to "+accList[curPos].type);
    }
}
