/*
 * Wraps the single text reply found under the JSON key message.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class EditUserModel(
    @SerializedName("message")
    val message: String? = ""
)
