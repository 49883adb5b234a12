/*
 * Describes the fields of an edited resource, each tied by Gson's SerializedName to a snake_case
 * key. Every field is nullable and defaults to an empty string or empty list. Most flags, dates
 * and ids are held as strings, while subjects and suitable_for_ec_year are lists of Int ids.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * The key keywords[] maps to one String, not a list. Since every parameter has a default, Kotlin
 * also emits a no-argument constructor.
 */
data class EditResourceModel(
    @SerializedName("additional_information")
    val additionalInformation: String? = "",
    @SerializedName("allow_download")
    val allowDownload: String? = "",
    @SerializedName("allow_feedback")
    val allowFeedback: String? = "",
    @SerializedName("author")
    val author: String? = "",
    @SerializedName("description")
    val description: String? = "",
    @SerializedName("keywords[]")
    val keywords: String? = "",
    @SerializedName("license_id")
    val licenseId: String? = "",
    @SerializedName("publisher")
    val publisher: String? = "",
    @SerializedName("publishing_month")
    val publishingMonth: String? = "",
    @SerializedName("publishing_year")
    val publishingYear: String? = "",
    @SerializedName("resource_format")
    val resourceFormat: String? = "",
    @SerializedName("strand")
    val strand: String? = "",
    @SerializedName("sub_strand")
    val subStrand: String? = "",
    @SerializedName("subjects")
    val subjects: List<Int>? = listOf(),
    @SerializedName("suitable_for_ec_year")
    val suitableForEcYear: List<Int>? = listOf(),
    @SerializedName("title")
    val title: String? = "",
    @SerializedName("url")
    val url: String? = ""
)
