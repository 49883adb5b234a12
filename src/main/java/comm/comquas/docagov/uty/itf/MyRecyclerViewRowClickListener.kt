/*
 * Callback interface that receives the clicked row's position as an Int.
 */
package comm.comquas.docagov.uty.itf

interface MyRecyclerViewRowClickListener{
    fun onRowClicked(position: Int)
}
