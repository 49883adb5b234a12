package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * Root of a Gson-mapped JSON response whose payload sits under the "data" key. Every constructor
 * parameter has a default, so Kotlin also generates a no-argument constructor. Gson can then use
 * it, and keys missing from the JSON keep these defaults. A key that is present with an explicit
 * null still sets the property to null, which is why every property is nullable.
 */
data class NewVersionResourceModel(
    @SerializedName("data")
    val `data`: Data? = Data()
) {
    /**
     * Flat record for one resource, with nested types for the structured parts. Some flags differ
     * in JSON type: allow_download, approved and published are strings, while allow_edit is an
     * Int. Properties typed Any? receive whatever generic structure Gson builds for that JSON
     * value, such as a map, list, string or number. Because each Any() default is a fresh object
     * compared by identity, Data() == Data() is false, so equality checks on default-built
     * instances never match.
     */
    data class Data(
        @SerializedName("additional_information")
        val additionalInformation: Any? = Any(),
        @SerializedName("allow_download")
        val allowDownload: String? = "",
        @SerializedName("allow_edit")
        val allowEdit: Int? = 0,
        @SerializedName("allow_feedback")
        val allowFeedback: String? = "",
        @SerializedName("approval_status")
        val approvalStatus: Any? = Any(),
        @SerializedName("approved")
        val approved: String? = "",
        @SerializedName("author")
        val author: String? = "",
        @SerializedName("cover_image")
        val coverImage: CoverImage? = CoverImage(),
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("description")
        val description: String? = "",
        @SerializedName("download_file")
        val downloadFile: DownloadFile? = DownloadFile(),
        @SerializedName("favourited")
        val favourited: Boolean? = false,
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("is_featured")
        val isFeatured: String? = "",
        @SerializedName("keywords")
        val keywords: List<Keyword>? = listOf(),
        @SerializedName("keywords_other")
        val keywordsOther: Any? = Any(),
        @SerializedName("last_updated")
        val lastUpdated: String? = "",
        @SerializedName("lesson")
        val lesson: Any? = Any(),
        @SerializedName("license")
        val license: License? = License(),
        @SerializedName("license_id")
        val licenseId: String? = "",
        @SerializedName("permalink")
        val permalink: String? = "",
        @SerializedName("preview_file")
        val previewFile: PreviewFile? = PreviewFile(),
        @SerializedName("published")
        val published: String? = "",
        @SerializedName("publisher")
        val publisher: String? = "",
        @SerializedName("publishing_month")
        val publishingMonth: String? = "",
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
        val userType: List<UserType>? = listOf(),
        @SerializedName("years")
        val years: List<Year>? = listOf()
    ) {
        // Three URL strings for the same cover at different sizes. Missing keys default to empty
        // strings, so callers must check for "" as well as null before loading an image.
        data class CoverImage(
            @SerializedName("large")
            val large: String? = "",
            @SerializedName("medium")
            val medium: String? = "",
            @SerializedName("thumbnail")
            val thumbnail: String? = ""
        )

        // Creation timestamp kept as raw strings plus an integer timezone kind. Nothing here
        // parses the date, so callers must convert it themselves.
        data class CreatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        // File metadata for the downloadable copy. It has the same shape as PreviewFile but is a
        // separate type, so the two cannot be swapped. size is an Int, so a JSON number above
        // 2147483647 makes Gson parsing fail instead of overflowing.
        data class DownloadFile(
            @SerializedName("extension")
            val extension: String? = "",
            @SerializedName("file_name")
            val fileName: String? = "",
            @SerializedName("human_readable_size")
            val humanReadableSize: String? = "",
            @SerializedName("mime_type")
            val mimeType: String? = "",
            @SerializedName("size")
            val size: Int? = 0,
            @SerializedName("url")
            val url: String? = ""
        )

        // An id/value pair where the id is a String, unlike the Int ids of Subject and Year.
        data class Keyword(
            @SerializedName("id")
            val id: String? = "",
            @SerializedName("value")
            val value: String? = ""
        )

        // License reference. Its id is an Int while Data.licenseId is a String, so comparing them
        // needs a conversion.
        data class License(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: String? = ""
        )

        // Metadata for the preview copy, with the same fields and the same Int size limit as
        // DownloadFile.
        data class PreviewFile(
            @SerializedName("extension")
            val extension: String? = "",
            @SerializedName("file_name")
            val fileName: String? = "",
            @SerializedName("human_readable_size")
            val humanReadableSize: String? = "",
            @SerializedName("mime_type")
            val mimeType: String? = "",
            @SerializedName("size")
            val size: Int? = 0,
            @SerializedName("url")
            val url: String? = ""
        )

        // Subject entry with a numeric id, a slug and a display title.
        data class Subject(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("slug")
            val slug: String? = "",
            @SerializedName("title")
            val title: String? = ""
        )

        // Update timestamp with the same layout as CreatedAt. It is stored separately from
        // Data.lastUpdated, which is a plain string.
        data class UpdatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        // Minimal user record with id, display name and username.
        data class User(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("name")
            val name: String? = "",
            @SerializedName("username")
            val username: String? = ""
        )

        // User type entry with the same String id/value layout as Keyword.
        data class UserType(
            @SerializedName("id")
            val id: String? = "",
            @SerializedName("value")
            val value: String? = ""
        )

        // Year entry with a numeric id, a slug and a title, matching the layout of Subject.
        data class Year(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("slug")
            val slug: String? = "",
            @SerializedName("title")
            val title: String? = ""
        )
    }
}
