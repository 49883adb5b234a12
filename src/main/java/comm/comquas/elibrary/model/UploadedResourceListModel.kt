/*
 * Parses one page of the user's uploads: meta holds the page number, and data holds the rows with
 * a nested cover. Rows flagged by isLoadMore stand in for the next page.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of the resources the user uploaded.
 */
data class UploadedResourceListModel(
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * Stays null when current_page is absent.
     */
    data class Meta(
        @SerializedName("current_page")
        val currentPage: Int? = null
    )

    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("cover_image")
        val coverImage: CoverImage? = CoverImage(),
        // local: marks the placeholder row shown while the next page loads
        var isLoadMore: Boolean = false
    ) {
        /**
         * Reads the isLoadMore var, which takes part in equality.
         */
        fun isLoadingView(): Boolean = isLoadMore

        /**
         * Is distinct from the other models' CoverImage types.
         */
        data class CoverImage(
            @SerializedName("large")
            val large: String? = "",
            @SerializedName("medium")
            val medium: String? = "",
            @SerializedName("thumbnail")
            val thumbnail: String? = ""
        )
    }
}
