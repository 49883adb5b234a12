/*
 * Gson fills id and title; isSelected is the only mutable field and starts false.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class ResourceFormatListModel(
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("title")
    val title: String? = "",
    var isSelected: Boolean = false
)
