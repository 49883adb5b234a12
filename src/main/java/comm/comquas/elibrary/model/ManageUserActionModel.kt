/*
 * Holds the single message field read from a user-action JSON response.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class ManageUserActionModel(
    @SerializedName("message") val message: String? = "",
)
