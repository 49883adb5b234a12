/*
 * Describes the JSON shape of one resource record wrapped under a "data" key, so Gson can map a
 * response body into nested immutable data classes. Each property reads the JSON key named in its
 * @SerializedName, not its Kotlin name. Every parameter has a default, which gives each class a
 * no-argument constructor that Gson can start from. A key missing from the JSON keeps its default,
 * while an explicit JSON null still yields null. Nested objects such as license, user, subjects
 * and years each get their own small class.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * The outer wrapper holds only the record. When "data" is missing, it falls back to an all-default
 * Data rather than null.
 */
data class NewVersionIdModel(
    @SerializedName("data")
    val `data`: Data? = Data()
) {
    /**
     * Fields typed Any? accept whatever JSON appears there. Gson turns an object into a map, an
     * array into a list, a number into a Double and text into a String, so callers must check the
     * runtime type. The default Any() is only a bare placeholder. Flags such as allowDownload,
     * approved and published are Int, while favourited is Boolean. All of these, and the counters,
     * default to zero or false.
     */
    data class Data(
        @SerializedName("additional_information")
        val additionalInformation: Any? = Any(),
        @SerializedName("allow_download")
        val allowDownload: Int? = 0,
        @SerializedName("allow_edit")
        val allowEdit: Int? = 0,
        @SerializedName("allow_feedback")
        val allowFeedback: Int? = 0,
        @SerializedName("approval_status")
        val approvalStatus: Any? = Any(),
        @SerializedName("approved")
        val approved: Int? = 0,
        @SerializedName("approved_at")
        val approvedAt: String? = "",
        @SerializedName("author")
        val author: String? = "",
        @SerializedName("cover_image")
        val coverImage: Any? = Any(),
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("description")
        val description: String? = "",
        @SerializedName("download_file")
        val downloadFile: Any? = Any(),
        @SerializedName("favourited")
        val favourited: Boolean? = false,
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("is_featured")
        val isFeatured: Int? = 0,
        @SerializedName("keywords")
        val keywords: Any? = Any(),
        @SerializedName("keywords_other")
        val keywordsOther: Any? = Any(),
        @SerializedName("last_updated")
        val lastUpdated: String? = "",
        @SerializedName("lesson")
        val lesson: String? = "",
        @SerializedName("license")
        val license: License? = License(),
        @SerializedName("license_id")
        val licenseId: Int? = 0,
        @SerializedName("permalink")
        val permalink: String? = "",
        @SerializedName("preview_file")
        val previewFile: Any? = Any(),
        @SerializedName("published")
        val published: Int? = 0,
        @SerializedName("publisher")
        val publisher: Any? = Any(),
        @SerializedName("publishing_month")
        val publishingMonth: Int? = 0,
        @SerializedName("publishing_year")
        val publishingYear: String? = "",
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
        @SerializedName("subjects")
        val subjects: List<Subject>? = listOf(),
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
        val url: Any? = Any(),
        @SerializedName("user")
        val user: User? = User(),
        @SerializedName("user_id")
        val userId: Int? = 0,
        @SerializedName("user_type")
        val userType: Any? = Any(),
        @SerializedName("years")
        val years: List<Year>? = listOf()
    ) {
        // One entry of the subjects array. If the array key is absent, subjects stays an empty
        // list.
        data class Subject(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("slug")
            val slug: String? = "",
            @SerializedName("title")
            val title: String? = ""
        )

        // A timestamp object split into a date string, a zone name and a numeric zone type. The
        // date stays text and is not parsed here.
        data class UpdatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        // The nested license object. licenseId on Data is read from its own key, and nothing here
        // checks that it matches this id.
        data class License(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: String? = ""
        )

        // The record's user, given as id, name and username. userId on Data comes from a separate
        // key.
        data class User(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("name")
            val name: String? = "",
            @SerializedName("username")
            val username: String? = ""
        )

        // One entry of the years array, with the same id, slug and title shape as Subject.
        data class Year(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("slug")
            val slug: String? = "",
            @SerializedName("title")
            val title: String? = ""
        )

        // Has the same fields as UpdatedAt but is a distinct type, so one timestamp cannot be
        // assigned where the other is expected.
        data class CreatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )
    }
}
