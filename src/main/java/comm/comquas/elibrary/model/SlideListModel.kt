/*
 * Parses the home banner response into a list of slides, each with an id, title, description and
 * medium_image string.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * Home banner slides.
 */
data class SlideListModel(
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * A key missing from the JSON keeps "" or 0.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("description")
        val description: String? = "",
        @SerializedName("medium_image")
        val mediumImage: String? = ""
    )
}
