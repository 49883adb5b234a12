/*
 * Maps a JSON object of staff categories onto nullable strings through Gson; each property is an
 * empty string when its key is absent.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class PositionModel(
    @SerializedName("")
    val x: String? = "",
    @SerializedName("ministry_of_education_staff")
    val ministry_of_education_staff: String? = "",
    @SerializedName("staff")
    val staff: String? = "",
    @SerializedName("education_college_student_teachers")
    val education_college_student_teachers: String? = "",
)
