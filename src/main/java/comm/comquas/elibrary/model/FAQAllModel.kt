/*
 * Decodes the FAQ answers into a data list of id, question and answer entries, empty when the key
 * is absent.
 */
package comm.comquas.elibrary.model

import com.google.gson.annotations.SerializedName

data class FAQAllModel(
    @SerializedName("data")
    val `data`: List<Data>? = listOf()
) {
    data class Data(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("question")
        val question: String? = "",
        @SerializedName("answer")
        val answer: String? = ""
    )
}
