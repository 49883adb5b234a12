/*
 * Row-click listener whose handler receives a position and does nothing with it.
 */
package comm.comquas.elibrary.act

import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener

class ReviewRowClickListener : MyRecyclerViewRowClickListener{
    override fun onRowClicked(position: Int) {
    }
}
