package comm.comquas.elibrary.model.home

import com.google.gson.annotations.SerializedName

/**
 * One page of notifications. Unlike the other lists, current_page sits at the root, and
 * updated_at is plain "yyyy-MM-dd HH:mm:ss" text.
 */
data class NotificationListModel(
    @SerializedName("current_page")
    val currentPage: Int? = null,
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * id is a String here, unlike the Int ids of other rows. The inner data field shares its JSON
     * name with the outer list, but it holds one NotificationData.
     */
    data class Data(
        @SerializedName("id")
        val id: String? = "",
        @SerializedName("data")
        val `data`: NotificationData? = NotificationData(),
        @SerializedName("updated_at")
        val updatedAt: String? = "",
        // local: marks the placeholder row shown while the next page loads
        var isLoadMore: Boolean = false
    ) {
        /**
         * This is the property form, backed by isLoadMore.
         */
        val isLoadingView: Boolean
            get() = isLoadMore

        /**
         * clickActionPage is "approvalrequest", "resource" or "article"; modelId is the id opened.
         */
        data class NotificationData(
            @SerializedName("click_action_page")
            val clickActionPage: String? = "",
            @SerializedName("model_id")
            val modelId: Int? = 0,
            @SerializedName("title")
            val title: String? = "",
            @SerializedName("line")
            val line: String? = ""
        )
    }
}
