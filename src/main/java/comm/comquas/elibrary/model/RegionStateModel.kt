/*
 * Gson target for a region or state entry with a numeric id and a title.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class RegionStateModel(
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("title")
    val title: String? = ""
)
