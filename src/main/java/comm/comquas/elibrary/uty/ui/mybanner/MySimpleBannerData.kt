package comm.comquas.elibrary.uty.ui.mybanner

/**
 * One slide of the home banner.
 */
data class MySimpleBannerData(
    val id: String?,
    val title: String?,
    val description: String,
    val mediumImage: String?
)
