/*
 * Holds the message Gson reads from an OTP resend response.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class ResendOTPModel(
    @SerializedName("message")
    val message: String? = ""
)
