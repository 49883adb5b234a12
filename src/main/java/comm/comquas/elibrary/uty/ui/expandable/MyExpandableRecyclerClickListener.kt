/*
 * Receives parent and child row clicks from MyExpandableAdapter, with each row's id and text.
 */
package comm.comquas.elibrary.uty.ui.expandable

interface MyExpandableRecyclerClickListener {
    fun onParentClicked(id: String, text: String)
    fun onChildClicked(id: String, text: String, description: String? = "", isCheck: Boolean? = false)
}
