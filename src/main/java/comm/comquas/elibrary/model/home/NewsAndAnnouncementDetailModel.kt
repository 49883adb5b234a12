package comm.comquas.elibrary.model.home

import com.google.gson.annotations.SerializedName

/**
 * One article; also the shape of the about-us, disclaimer and contact-us pages. body is a var so
 * the edit screen can be handed plain text. The model travels as JSON in the "selectedData" extra.
 */
data class NewsAndAnnouncementDetailModel(
    @SerializedName("data")
    val `data`: Data? = Data()
) {
    /**
     * body is the only var. Changing it alters this Data's equals and hashCode as well as its
     * text. A missing category_id reads as 0, not null.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("body")
        var body: String? = "",
        @SerializedName("category_id")
        val categoryId: Int? = 0,
        @SerializedName("category_name")
        val categoryName: String? = "",
        @SerializedName("published")
        val published: Int? = 0,
        @SerializedName("medium_image")
        val mediumImage: String? = "",
        @SerializedName("updated_at")
        val updatedAt: UpdatedAt? = UpdatedAt()
    ) {
        /**
         * Only updated_at is mapped for an article; no created_at field exists here.
         */
        data class UpdatedAt(
            @SerializedName("date")
            val date: String? = "",
            @SerializedName("timezone")
            val timezone: String? = "",
            @SerializedName("timezone_type")
            val timezoneType: Int? = 0
        )
    }
}
