/*
 * Parses one page of users: a message, meta with the page number, and rows carrying contact
 * details, user type, college, years and subjects. Each list defaults to empty and each nested
 * object to an all-default instance, so an absent key never leaves them null, although an explicit
 * JSON null still does.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of the users a teacher educator may see. message is set when the list is not available.
 */
data class ViewUserModel(
    @SerializedName("message")
    val message: String? = "",
    @SerializedName("meta")
    val meta: Meta? = Meta(),
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * currentPage starts as null, so an absent key is not mistaken for a page number.
     */
    data class Meta(
        @SerializedName("current_page")
        val currentPage: Int? = null
    )

    /**
     * approved is 0 pending, 1 approved, 2 blocked. The whole row travels as JSON in the
     * "selectedData" extra.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("approved")
        val approved: Int? = 0,
        @SerializedName("name")
        val name: String? = "",
        @SerializedName("username")
        val username: String? = "",
        @SerializedName("email")
        val email: String? = "",
        @SerializedName("mobile_no")
        val mobileNo: String? = "",
        @SerializedName("thumb_image")
        val thumbImage: String? = "",
        @SerializedName("type_name")
        val typeName: String? = "",
        @SerializedName("user_type")
        val userType: String? = "",
        @SerializedName("user_type_name")
        val userTypeName: String? = "",
        @SerializedName("ec_college_name")
        val ecCollegeName: String? = "",
        @SerializedName("suitable_for_ec_year")
        val suitableForEcYear: List<String>? = listOf(),
        @SerializedName("subjects")
        val subjects: List<Subject>? = listOf(),
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("updated_at")
        val updatedAt: UpdatedAt? = UpdatedAt(),
        // local: marks the placeholder row shown while the next page loads
        var isLoading: Boolean = false
    ) {
        /**
         * isLoading is an ordinary field, so it goes along when a row is turned into JSON for the
         * extra, while this function does not.
         */
        fun isLoadingView(): Boolean = isLoading

        /**
         * Is separate from SubjectListModel and has no isSelected, so equality compares only id
         * and title.
         */
        data class Subject(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: String? = ""
        )

        /**
         * Keeps the date text as sent.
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
         * Has the same keys as CreatedAt yet is a different type.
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
