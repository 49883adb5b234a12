/*
 * Holds the error and message fields of a JSON error body.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class LoginErrorModel(
    @SerializedName("error") val error: String? = "",
    @SerializedName("message") val message: String? = "",
)
