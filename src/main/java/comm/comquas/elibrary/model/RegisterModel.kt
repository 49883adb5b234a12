/*
 * Holds the message string Gson reads from a registration response.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class RegisterModel(
    @SerializedName("message")
    val message: String? = ""
)
