/*
 * Plain row data with no JSON annotations; only isLoadingView is mutable, so it can change in
 * place.
 */
package comm.comquas.elibrary.model

data class MyDummyModel(
    val id: Int? = 0,
    val name: String? = "",
    val category: String? = "",
    var isLoadingView: Boolean = false,
)
