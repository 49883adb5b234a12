/*
 * Maps a token response's JSON keys to fields; only accessToken is var, so callers can replace it
 * after parsing.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class LoginModel(
    @SerializedName("access_token") var accessToken: String? = "",
    @SerializedName("expires_in") val expiresIn: Int? = 0,
    @SerializedName("refresh_token") val refreshToken: String? = "",
    @SerializedName("token_type") val tokenType: String? = ""
)
