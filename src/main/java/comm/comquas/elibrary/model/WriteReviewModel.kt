/*
 * Parses the reply to a posted review and keeps only its message.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class WriteReviewModel(
    @SerializedName("message")
    val message: String? = ""
)
