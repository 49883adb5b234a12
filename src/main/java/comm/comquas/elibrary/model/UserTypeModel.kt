package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * id is the key sent as user_type, e.g. "education_college_teaching_staff".
 */
data class UserTypeModel(
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("title")
    val title: String? = ""
)
