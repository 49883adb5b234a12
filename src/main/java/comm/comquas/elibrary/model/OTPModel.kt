/*
 * Holds the message text Gson reads from an OTP response.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class OTPModel(
    @SerializedName("message")
    val message: String? = ""
)
