/*
 * Describes the JSON shape of one resource detail response so that Gson can map it into nested,
 * immutable Kotlin data classes. The outer wrapper holds a single Data object under the "data"
 * key. Data holds scalar fields plus nested types for timestamps, files, cover image variants,
 * license, owning user and several tag lists. Every property is nullable and has a default, so a
 * key absent from the JSON keeps its default, while an explicit JSON null yields null. Callers
 * must therefore null-check every read.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * Matches the top-level response object. If the "data" key is missing, data is an empty Data with
 * its defaults. If the key is present with a JSON null, data is null.
 */
data class ResourceDetailModel(
    @SerializedName("data")
    val `data`: Data? = Data()
) {
    /**
     * Fields such as allowDownload, isLocked and published are Int rather than Boolean, so callers
     * compare numbers; favourited is the only Boolean. approvalStatus is the only Int whose
     * default is null rather than 0. keywordsOther and rating are typed Any, so Gson fills them
     * with whatever generic value the JSON holds (a map, list, string, Double or boolean), and
     * callers must type-check before use. Their Any() defaults carry no data.
     */
    data class Data(
        @SerializedName("additional_information")
        val additionalInformation: String? = "",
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
        @SerializedName("approved_at")
        val approvedAt: String? = "",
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
        val isFeatured: Int? = 0,
        @SerializedName("keywords")
        val keywords: List<Keyword?>? = listOf(),
        @SerializedName("keywords_other")
        val keywordsOther: Any? = Any(),
        @SerializedName("last_updated")
        val lastUpdated: String? = "",
        @SerializedName("license")
        val license: License? = License(),
        @SerializedName("license_id")
        val licenseId: Int? = 0,
        @SerializedName("permalink")
        val permalink: String? = "",
        @SerializedName("preview_file")
        val previewFile: PreviewFile? = PreviewFile(),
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
        @SerializedName("subjects")
        val subjects: List<Subject?>? = listOf(),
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
        @SerializedName("user")
        val user: User? = User(),
        @SerializedName("user_id")
        val userId: Int? = 0,
        @SerializedName("user_type")
        val userType: List<UserType?>? = listOf(),
        @SerializedName("years")
        val years: List<Year?>? = listOf()
    ) {
        // Element of the subjects list. Elements are nullable, so a null inside the JSON array
        // stays a null entry rather than being dropped.
        data class Subject(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("slug")
            val slug: String? = "",
            @SerializedName("title")
            val title: String? = ""
        )

        // Unlike the Int ids of Subject, User and Year, this id is held as a String. It has the
        // same shape as Keyword but is a distinct type.
        data class UserType(
            @SerializedName("id")
            val id: String? = "",
            @SerializedName("value")
            val value: String? = ""
        )

        // Holds the date as an unparsed string with its timezone fields beside it, so any
        // conversion to a time value must happen in the caller.
        data class CreatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        // Id and value are both kept as strings. Entries of the keywords list may be null, like
        // the other list elements.
        data class Keyword(
            @SerializedName("id")
            val id: String? = "",
            @SerializedName("value")
            val value: String? = ""
        )

        // Pairs a numeric id with a display title for the resource's license.
        data class License(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: String? = ""
        )

        // Same fields as DownloadFile, but a separate type, so the two cannot be passed for one
        // another. size is an Int, so a JSON number outside Int range fails parsing instead of
        // being truncated.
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

        // Holds three string variants of the cover, each defaulting to empty when its key is
        // absent.
        data class CoverImage(
            @SerializedName("large")
            val large: String? = "",
            @SerializedName("medium")
            val medium: String? = "",
            @SerializedName("thumbnail")
            val thumbnail: String? = ""
        )

        // Same layout as CreatedAt, kept as a separate type, with the date likewise left as a raw
        // string.
        data class UpdatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )

        // Identifies the user tied to the resource. userId in Data is a separate field and is not
        // checked against this id.
        data class User(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("name")
            val name: String? = "",
            @SerializedName("username")
            val username: String? = ""
        )

        // Same field layout as Subject, used for the years list.
        data class Year(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("slug")
            val slug: String? = "",
            @SerializedName("title")
            val title: String? = ""
        )

        // Matches PreviewFile field for field, including the Int size limit.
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
    }
}
