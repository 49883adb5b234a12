/*
 * Holds a channel's string id and title from JSON, plus a mutable isSelected flag.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class NotificationChannelModel(
    @SerializedName("id") val id: String? = "",
    @SerializedName("title") val title: String? = "",
    var isSelected: Boolean = false,
)
