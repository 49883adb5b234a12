package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this from an error body; fields absent from the JSON keep these defaults, and a key
 * sent as JSON null sets null.
 */
data class UploadResourceErrorModel(
    @SerializedName("errors")
    val errors: Errors? = Errors(),
    @SerializedName("message")
    val message: String? = ""
) {
    /**
     * Only cover_image errors are mapped; other keys are ignored.
     */
    data class Errors(
        @SerializedName("cover_image")
        val coverImage: List<String>? = listOf()
    )
}
