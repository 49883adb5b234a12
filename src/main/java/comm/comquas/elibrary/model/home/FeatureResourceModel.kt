/*
 * Parses featured home resources: the data array becomes rows with an id, a title and a nested
 * CoverImage.
 */
package comm.comquas.elibrary.model.home

import com.google.gson.annotations.SerializedName

/**
 * Featured resources on the home screen.
 */
data class FeatureResourceModel(
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * A key missing from the JSON keeps its default of "", 0 or an empty CoverImage.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("cover_image")
        val coverImage: CoverImage? = CoverImage()
    ) {
        /**
         * Is a distinct type from the same-shaped cover classes elsewhere.
         */
        data class CoverImage(
            @SerializedName("large")
            val large: String? = "",
            @SerializedName("medium")
            val medium: String? = "",
            @SerializedName("thumbnail")
            val thumbnail: String? = ""
        )
    }
}
