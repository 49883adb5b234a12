package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

/**
 * One page of the reviews of a resource; rating is 1 to 5.
 */
data class ReviewModel(
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    /**
     * The body has no meta, so the page number cannot be read back from a response.
     */
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("rating")
        val rating: Int? = 0,
        @SerializedName("comment")
        val comment: String? = "",
        @SerializedName("user")
        val user: User? = User(),
        // local: marks the placeholder row shown while the next page loads
        var loadingState: Boolean = false
    ) {
        /**
         * This is a function here, while several other rows expose isLoadingView as a property, so
         * call sites differ.
         */
        fun isLoadingView(): Boolean = loadingState

        /**
         * An explicit null for thumb_image in the JSON still sets null, overriding the empty
         * default.
         */
        data class User(
            @SerializedName("id")
            val id: Int? = 0,
            @SerializedName("name")
            val name: String? = "",
            @SerializedName("thumb_image")
            val thumbImage: String? = ""
        )
    }
}
