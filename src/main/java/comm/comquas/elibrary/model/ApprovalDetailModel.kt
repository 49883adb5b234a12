/*
 * Decodes the approval-detail answer: one request under data, with who asked (user), who decided
 * (approvedBy), the resource concerned, a free-text description and the last update time. Every
 * constructor parameter has a default, so Gson builds instances through the no-argument
 * constructor and keys absent from the JSON keep those defaults. A missing nested object therefore
 * arrives as an empty instance.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One approval request. approvalStatus is 0 pending, 1 approved, 2 rejected; approvedBy is who
 * decided it.
 */
data class ApprovalDetailModel(
    @SerializedName("data")
    val `data`: Data? = Data()
) {
    /**
     * approvalStatus alone defaults to null instead of 0, because 0 already means pending, so a
     * missing status stays distinguishable.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("resource_id")
        val resourceId: Int? = 0,
        @SerializedName("approval_status")
        val approvalStatus: Int? = null,
        @SerializedName("approval_status_name")
        val approvalStatusName: String? = "",
        @SerializedName("description")
        val description: String? = "",
        @SerializedName("updated_at")
        val updatedAt: UpdatedAt? = UpdatedAt(),
        @SerializedName("user")
        val user: User? = User(),
        @SerializedName("approved_by")
        val approvedBy: User? = User(),
        @SerializedName("resource")
        val resource: Resource? = Resource()
    ) {
        /**
         * Keeps the date as the server's text, along with its timezone name and type, and nothing
         * here parses it.
         */
        data class UpdatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        /**
         * One shape serves both the requester and the approver.
         */
        data class User(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("name")
            val name: String? = "",
            @SerializedName("username")
            val username: String? = ""
        )

        data class Resource(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: String? = "",
            @SerializedName("cover_image")
            val coverImage: CoverImage? = CoverImage(),
            @SerializedName("is_locked")
            val isLocked: Int? = 0,
            @SerializedName("allow_edit")
            val allowEdit: Int? = 0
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
