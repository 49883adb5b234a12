package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of articles (news) for the manage-article list.
 */
data class ArticleListModel(
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * Only current_page is mapped; Gson ignores the other meta keys.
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
        @SerializedName("body")
        val body: String? = "",
        @SerializedName("thumb_image")
        val thumbImage: String? = "",
        // local: marks the placeholder row shown while the next page loads
        var more: Boolean = false
    ) {
        /**
         * Adapters read this; set more to true on the placeholder row so it shows the spinner.
         */
        val isLoadingView: Boolean
            get() = more
    }
}
