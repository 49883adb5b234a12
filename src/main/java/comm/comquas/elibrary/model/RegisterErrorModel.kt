/*
 * Gson target for a failed registration body: a top-level message plus lists of error messages for
 * each field.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class RegisterErrorModel(
    @SerializedName("errors")
    val errors: Errors? = Errors(),
    @SerializedName("message")
    val message: String? = ""
) {
    /**
     * A missing key leaves an empty list, but a JSON null yields null, so callers must handle
     * both.
     */
    data class Errors(
        @SerializedName("email")
        val email: List<String>? = listOf(),
        @SerializedName("mobile_no")
        val mobileNo: List<String>? = listOf(),
        @SerializedName("name")
        val name: List<String>? = listOf(),
        @SerializedName("notification_channel")
        val notificationChannel: List<String>? = listOf(),
        @SerializedName("password")
        val password: List<String>? = listOf(),
        @SerializedName("username")
        val username: List<String>? = listOf()
    )
}
