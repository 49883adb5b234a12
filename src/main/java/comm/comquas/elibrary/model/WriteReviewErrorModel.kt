package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * 422 body of a review; each field holds the messages of the rules it failed.
 */
data class WriteReviewErrorModel(
    @SerializedName("errors")
    val errors: Errors? = Errors(),
    @SerializedName("message")
    val message: String? = ""
) {
    /**
     * A field left out of the 422 body keeps an empty list, so firstOrNull is needed before
     * showing a message. An explicit JSON null still gives null.
     */
    data class Errors(
        @SerializedName("comment")
        val comment: List<String>? = listOf(),
        @SerializedName("rating")
        val rating: List<String>? = listOf(),
        @SerializedName("resource_id")
        val resourceId: List<String>? = listOf()
    )
}
