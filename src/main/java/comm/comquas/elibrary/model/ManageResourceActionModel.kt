/*
 * Holds the single message field read from a resource-action JSON response.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class ManageResourceActionModel(
    @SerializedName("message") val message: String? = "",
)
