/*
 * Parses one page of articles: meta holds the page number, and each row carries a body, summary,
 * category, three image strings, and created and updated objects. Hand-built rows flagged through
 * isLoading stand in for the next page while it loads.
 */
package comm.comquas.elibrary.model.home

import com.google.gson.annotations.SerializedName

/**
 * One page of news and announcements (articles).
 */
data class NewsAndAnnouncementModel(
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * Stays null, not 0, when current_page is absent.
     */
    data class Meta(
        @SerializedName("current_page")
        val currentPage: Int? = null
    )

    /**
     * Placeholder rows are built positionally: 14 nulls then true sets isLoading.
     */
    data class Data(
        @SerializedName("body")
        val body: String? = "",
        @SerializedName("category_id")
        val categoryId: Int? = 0,
        @SerializedName("category_name")
        val categoryName: String? = "",
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("large_image")
        val largeImage: String? = "",
        @SerializedName("medium_image")
        val mediumImage: String? = "",
        @SerializedName("published")
        val published: Int? = 0,
        @SerializedName("slug")
        val slug: String? = "",
        @SerializedName("summary")
        val summary: String? = "",
        @SerializedName("thumb_image")
        val thumbImage: String? = "",
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("updated_at")
        val updatedAt: UpdatedAt? = UpdatedAt(),
        @SerializedName("user_id")
        val userId: Int? = 0,
        // local: marks the placeholder row shown while the next page loads
        var isLoading: Boolean = false
    ) {
        /**
         * This value has no backing field, so Gson and equality both ignore it; isLoading counts.
         * A placeholder built from 14 nulls holds null in each field, and a new field before
         * isLoading changes that count.
         */
        val isLoadingView: Boolean
            get() = isLoading

        /**
         * Keeps the date as raw text.
         */
        data class CreatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        /**
         * Has the same keys as CreatedAt, but is its own type.
         */
        data class UpdatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )
    }
}
