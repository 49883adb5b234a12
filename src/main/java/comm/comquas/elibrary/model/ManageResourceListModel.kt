/*
 * Holds one decoded page of approval requests, each with its status and a resource summary. Rows
 * flagged IsLoading stand in as the paging spinner and expose that through isLoadingView.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of approval requests. id is the request's id; approvalStatus is 0 pending, 1 approved,
 * 2 rejected.
 */
data class ManageResourceListModel(
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    data class Meta(
        @SerializedName("current_page")
        val currentPage: Int? = null
    )

    /**
     * The detail call takes this id as text, so callers convert it; resource.id is the separate id
     * of the resource itself.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("approval_status")
        val approvalStatus: Int? = null,
        @SerializedName("approval_status_name")
        val approvalStatusName: String? = "",
        @SerializedName("resource")
        val resource: Resource? = Resource(),
        // local: marks the placeholder row shown while the next page loads
        var IsLoading: Boolean = false
    ) {
        /**
         * Computed from IsLoading on every read, with no field of its own.
         */
        val isLoadingView: Boolean
            get() = IsLoading

        /**
         * isEditable is an Int flag that defaults to 0 when the key is missing.
         */
        data class Resource(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: String? = "",
            @SerializedName("cover_image")
            val coverImage: CoverImage? = CoverImage(),
            @SerializedName("is_editable")
            val isEditable: Int? = 0
        )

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
