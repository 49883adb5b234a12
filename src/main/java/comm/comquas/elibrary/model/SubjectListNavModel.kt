package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * Subjects for the drawer; the id is passed on as the subject key of the subject screen.
 */
data class SubjectListNavModel(
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * Same fields as SubjectListModel but without isSelected. The two types never compare equal.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("title")
        val title: String? = ""
    )
}
