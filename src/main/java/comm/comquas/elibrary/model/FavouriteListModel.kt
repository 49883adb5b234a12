/*
 * Holds one decoded favourites page: meta.currentPage names the page served, and data holds its
 * rows, each a resource id, title and three cover sizes.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of the user's favourite resources.
 */
data class FavouriteListModel(
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * Only current_page is mapped, and Gson skips any other paging keys.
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
         * A getter with no backing field, so Gson never reads or writes it, and isLoadMore is the
         * stored flag.
         */
        val isLoadingView: Boolean
            get() = isLoadMore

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
