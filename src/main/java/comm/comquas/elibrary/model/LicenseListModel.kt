/*
 * Holds a license entry's id and title, mapped from JSON keys.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class LicenseListModel(
    @SerializedName("id") val id: Int? = 0,
    @SerializedName("title") val title: String? = "",
)
