package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * A user type that may see a resource; id is the user-type key sent as user_type[i].
 */
data class AccessibleRightModel(
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("title")
    val title: String? = "",
    var isSelected: Boolean = false
)
