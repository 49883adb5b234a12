/*
 * Row-click callback that also reports which clicked View triggered it, along with its position.
 */
package comm.comquas.docagov.uty.itf

import android.view.View

interface MyRecyclerViewRowClickListener2{
    fun onRowClicked(position: Int)
    fun onViewClicked(v: View, position: Int)
}
