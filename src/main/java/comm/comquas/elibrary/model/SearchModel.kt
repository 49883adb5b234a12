/*
 * Holds one page of resource search results as Gson parses it. meta carries the page number, and
 * data carries the rows, each nesting cover, created and updated objects. List screens also build
 * Data rows by hand as placeholders and mark them through isLoading, which no @SerializedName key
 * names. rating is declared Any, so Gson gives a JSON number such as 4 as the Double 4.0.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of resources from search, e-library, filter, format and related-search lists.
 */
data class SearchModel(
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * currentPage defaults to null rather than 0, so a response without current_page stays
     * distinguishable from a real page number.
     */
    data class Meta(
        @SerializedName("current_page")
        val currentPage: Int? = null
    )

    /**
     * Placeholder rows are built positionally: 32 nulls then true sets isLoading.
     */
    data class Data(
        @SerializedName("allow_download")
        val allowDownload: Int? = 0,
        @SerializedName("allow_edit")
        val allowEdit: Int? = 0,
        @SerializedName("is_editable")
        val isEditable: Int? = 0,
        @SerializedName("is_locked")
        val isLocked: Int? = 0,
        @SerializedName("allow_feedback")
        val allowFeedback: Int? = 0,
        @SerializedName("approval_status")
        val approvalStatus: Int? = null,
        @SerializedName("approved")
        val approved: Int? = 0,
        @SerializedName("author")
        val author: String? = "",
        @SerializedName("cover_image")
        val coverImage: CoverImage? = CoverImage(),
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("description")
        val description: String? = "",
        @SerializedName("favourited")
        val favourited: Boolean? = false,
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("is_featured")
        val isFeatured: Int? = 0,
        @SerializedName("license_id")
        val licenseId: Int? = 0,
        @SerializedName("published")
        val published: Int? = 0,
        @SerializedName("publisher")
        val publisher: String? = "",
        @SerializedName("publishing_month")
        val publishingMonth: Int? = 0,
        @SerializedName("publishing_year")
        val publishingYear: Int? = 0,
        @SerializedName("rating")
        val rating: Any? = Any(),
        @SerializedName("resource_format")
        val resourceFormat: String? = "",
        @SerializedName("slug")
        val slug: String? = "",
        @SerializedName("strand")
        val strand: String? = "",
        @SerializedName("sub_strand")
        val subStrand: String? = "",
        @SerializedName("lesson")
        val lesson: String? = "",
        @SerializedName("summary")
        val summary: String? = "",
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("total_downloads")
        val totalDownloads: Int? = 0,
        @SerializedName("total_page_views")
        val totalPageViews: Int? = 0,
        @SerializedName("updated_at")
        val updatedAt: UpdatedAt? = UpdatedAt(),
        @SerializedName("url")
        val url: String? = "",
        @SerializedName("user_id")
        val userId: Int? = 0,
        // local: marks the placeholder row shown while the next page loads
        var isLoading: Boolean = false
    ) {
        // This getter has no backing field, so Gson neither reads nor writes it, and it stays out
        // of equals and hashCode. isLoading is a constructor field and does count, so a
        // placeholder never equals the same row without the mark. A row built from 32 nulls holds
        // null in every field rather than the defaults, because an explicit null replaces a
        // default.
        val isLoadingView: Boolean
            get() = isLoading

        // This is its own nested type: a CoverImage from another model with the same three keys is
        // a different class, so values must be copied field by field.
        data class CoverImage(
            @SerializedName("large")
            val large: String? = "",
            @SerializedName("medium")
            val medium: String? = "",
            @SerializedName("thumbnail")
            val thumbnail: String? = ""
        )

        // Keeps date, timezone and timezone_type as sent, and the date is not parsed here.
        data class CreatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        // Has the same keys as CreatedAt but is a separate type, so the two cannot be assigned to
        // each other.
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
