package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * isSelected is local chip state. It takes part in equality, which MeModel's subject list relies on.
 */
data class SubjectListModel(
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("title")
    val title: String? = "",
    var isSelected: Boolean = false
)
