/*
 * Parses the signed-in user's profile into a single Data object. It holds identity, contact, type,
 * college, notification and subject fields, plus a nested created date and page flags. Every
 * parameter has a default, so Kotlin gives each class a no-argument constructor, and Gson leaves
 * absent keys at "", 0, empty lists or empty objects.
 */
package comm.comquas.elibrary.model.home

import com.google.gson.annotations.SerializedName
import comm.comquas.elibrary.model.SubjectListModel

/**
 * The signed-in user's profile, cached in Hawk. type is one of "admin", "manager",
 * "teacher_educator" or "student_teacher"; the flags are 1 when the page may be shown.
 */
data class MeModel(
    @SerializedName("data")
    val `data`: Data? = Data()
) {
    /**
     * subjects are parsed as SubjectListModel with isSelected false unless the JSON carries that
     * key. A chip entry therefore matches through contains() only while its own isSelected is
     * false: id 3 "Maths" with false matches, but the same entry with true does not.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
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
        @SerializedName("type")
        val type: String? = "",
        @SerializedName("type_name")
        val typeName: String? = "",
        @SerializedName("user_type")
        val userType: String? = "",
        @SerializedName("ec_college")
        val ecCollege: Int? = 0,
        @SerializedName("ec_college_name")
        val ecCollegeName: String? = "",
        @SerializedName("notification_channel")
        val notificationChannel: String? = "",
        @SerializedName("subscribe_to_new_resources")
        val subscribeToNewResources: Int? = 0,
        @SerializedName("suitable_for_ec_year")
        val suitableForEcYear: List<String>? = listOf(),
        // Same element type as the subject list, so contains() matches by data-class equality.
        @SerializedName("subjects")
        val subjects: List<SubjectListModel>? = listOf(),
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("flags")
        val flags: Flags? = Flags()
    ) {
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
         * A missing flags object gives all three flags as 0.
         */
        data class Flags(
            @SerializedName("show_approval_requests_page")
            val showApprovalRequestsPage: Int? = 0,
            @SerializedName("show_manage_resources_page")
            val showManageResourcesPage: Int? = 0,
            @SerializedName("show_manage_users_page")
            val showManageUsersPage: Int? = 0
        )
    }
}
