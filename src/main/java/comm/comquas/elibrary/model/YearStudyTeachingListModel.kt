/*
 * Holds one year option; isSelected is local state that counts in equality.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class YearStudyTeachingListModel(
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("title")
    val title: String? = "",
    var isSelected: Boolean = false
)
