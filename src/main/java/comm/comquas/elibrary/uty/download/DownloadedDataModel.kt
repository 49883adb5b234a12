package comm.comquas.elibrary.uty.download

/**
 * A download, kept in Hawk: the one running (CURRENT_DOWNLOADING_DATA_MODEL) and the finished ones
 * (DOWNLOADED_DATA_MODEL). id is the DownloadManager id; filePath is set when it completes.
 */
data class DownloadedDataModel(
    val id: Long? = null,
    val resourceId: Int? = null,
    val title: String? = null,
    val description: String? = null,
    val coverImage: String? = null,
    val fileName: String? = null,
    val url: String? = null,
    val publisher: String? = null,
    val isPreview: Boolean = false,
    var filePath: String? = null
) {
    /**
     * Has no field of its own, so it always follows coverImage.
     */
    val imageUrl: String?
        get() = coverImage
}
