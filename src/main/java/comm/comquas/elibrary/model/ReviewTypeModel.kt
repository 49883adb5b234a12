package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * A report reason; id is sent as report_type.
 */
data class ReviewTypeModel(
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("title")
    val title: String? = ""
)
