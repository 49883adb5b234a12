/*
 * Single-method callback interface; implementers supply onLoadMore, which takes no arguments.
 */
package comm.comquas.docagov.uty.itf

interface MyAdapterOnLoadMoreListener {
    fun onLoadMore()
}
