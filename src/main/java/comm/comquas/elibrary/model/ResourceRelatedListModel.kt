/*
 * Data classes that Gson fills from a related-resources JSON response. Each entry in the top-level
 * list links one resource to another by id. The linked resource comes as a full record, and the
 * source resource comes as a short record. Nested classes mirror the JSON nesting one to one, and
 * nothing here parses, validates or converts values beyond what Gson does while binding fields.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * Gson response wrapper for related resources. The defaults apply only when a Kotlin constructor
 * runs. Gson calls the no-argument one Kotlin generates, so a field missing from the JSON keeps its
 * default, but a key sent as JSON null still comes back null. That is why every property is
 * nullable and callers must null-check rather than trust the default.
 */
data class ResourceRelatedListModel(
    @SerializedName("data")
    val data: List<Data>? = listOf()
) {
    /**
     * One link record. resourceId and relatedResourceId are the link's two ends. The nested
     * resource and relatedResource objects carry details, but no code here checks that their ids
     * match those two fields.
     */
    data class Data(
        @SerializedName("created_at")
        val createdAt: CreatedAt? = CreatedAt(),
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("related_resource")
        val relatedResource: RelatedResource? = RelatedResource(),
        @SerializedName("related_resource_id")
        val relatedResourceId: Int? = 0,
        @SerializedName("resource")
        val resource: Resource? = Resource(),
        @SerializedName("resource_id")
        val resourceId: Int? = 0,
        @SerializedName("updated_at")
        val updatedAt: UpdatedAt? = UpdatedAt()
    ) {
        /**
         * Holds the date as raw text next to a timezone name and an integer timezone type. Nothing
         * converts it to a date type, so any sorting or display must parse the string first.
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
         * Has the same shape as CreatedAt but is a separate type, so an instance of one cannot be
         * passed where the other is expected.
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
         * Full record of the linked resource. Most flags, such as allowDownload, approved and
         * published, are Int values, so a test means comparing with a number like 1, while
         * favourited is a Boolean. Fields typed Any? take whatever JSON arrives: Gson binds an
         * object to a map, an array to a list, a number to Double and text to String. Callers must
         * check the runtime type before using those fields. publishingYear is text, but
         * publishingMonth is an Int.
         */
        data class RelatedResource(
            @SerializedName("additional_information")
            val additionalInformation: String? = "",
            @SerializedName("allow_download")
            val allowDownload: Int? = 0,
            @SerializedName("allow_edit")
            val allowEdit: Int? = 0,
            @SerializedName("allow_feedback")
            val allowFeedback: Int? = 0,
            @SerializedName("approval_status")
            val approvalStatus: Int? = 0,
            @SerializedName("approved")
            val approved: Int? = 0,
            @SerializedName("approved_at")
            val approvedAt: Any? = Any(),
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
            val keywords: Any? = Any(),
            @SerializedName("keywords_other")
            val keywordsOther: Any? = Any(),
            @SerializedName("last_updated")
            val lastUpdated: String? = "",
            @SerializedName("lesson")
            val lesson: Any? = Any(),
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
            // This is a separate type from Data.CreatedAt even though the fields are the same,
            // because each is nested in a different class.
            data class CreatedAt(
                @SerializedName("date")
                val date: String? = "",
                @SerializedName("timezone")
                val timezone: String? = "",
                @SerializedName("timezone_type")
                val timezoneType: Int? = 0
            )

            // Gives three image sizes as plain strings, and any of them may be empty or null.
            data class CoverImage(
                @SerializedName("large")
                val large: String? = "",
                @SerializedName("medium")
                val medium: String? = "",
                @SerializedName("thumbnail")
                val thumbnail: String? = ""
            )

            // This is a separate type from Data.UpdatedAt, with the same fields, and is used only
            // for the related resource's own timestamps.
            data class UpdatedAt(
                @SerializedName("date")
                val date: String? = "",
                @SerializedName("timezone")
                val timezone: String? = "",
                @SerializedName("timezone_type")
                val timezoneType: Int? = 0
            )

            // Here id is a String, unlike the Int ids elsewhere. Changing it to Int would make
            // parsing fail if the JSON sends a non-numeric value.
            data class UserType(
                @SerializedName("id")
                val id: String? = "",
                @SerializedName("value")
                val value: String? = ""
            )

            // Has the same fields as DownloadFile but is a different type. size is an Int, so a
            // size in the JSON that is too large for an Int, or is fractional, makes Gson throw
            // while parsing instead of returning a value.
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

            // One entry in the years list. The data carries id, slug and title, and the slug is
            // not derived from the title here.
            data class Year(
                @SerializedName("id")
                val id: Int? = 0,
                @SerializedName("slug")
                val slug: String? = "",
                @SerializedName("title")
                val title: String? = ""
            )

            // Gives the owner's id, name and username. The id may repeat the parent's userId
            // field, but nothing here enforces that they match.
            data class User(
                @SerializedName("id")
                val id: Int? = 0,
                @SerializedName("name")
                val name: String? = "",
                @SerializedName("username")
                val username: String? = ""
            )

            // Nested license details. The parent also has a licenseId field, and the two are bound
            // independently from their own JSON keys.
            data class License(
                @SerializedName("id")
                val id: Int? = 0,
                @SerializedName("title")
                val title: String? = ""
            )

            // One entry in the subjects list. It has the same shape as Year but is kept as a
            // separate type.
            data class Subject(
                @SerializedName("id")
                val id: Int? = 0,
                @SerializedName("slug")
                val slug: String? = "",
                @SerializedName("title")
                val title: String? = ""
            )

            // Describes the downloadable file. Whether a download is offered is decided by the Int
            // flag allowDownload on the parent, not by this object being present, and its default
            // is a non-null empty instance.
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

        /**
         * Short form of the source resource. title is Any?, so it may arrive as text or as a
         * structured value, and callers must check its type before showing it.
         */
        data class Resource(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("title")
            val title: Any? = Any()
        )
    }
}
