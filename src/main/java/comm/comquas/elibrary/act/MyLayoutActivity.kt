/*
 * Shows the activity_my_layout screen, localized through MyBaseActivity's context wrapping.
 */
package comm.comquas.elibrary.act

import android.os.Bundle
import comm.comquas.elibrary.R

class MyLayoutActivity : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_layout)
    }
}
