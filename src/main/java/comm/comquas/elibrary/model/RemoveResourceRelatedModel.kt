/*
 * Holds the message Gson reads from a response for removing a related resource.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class RemoveResourceRelatedModel(
    @SerializedName("message")
    val message: String? = ""
)
