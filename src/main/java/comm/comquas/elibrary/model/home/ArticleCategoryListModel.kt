package comm.comquas.elibrary.model.home

import android.os.Parcel
import com.google.gson.annotations.SerializedName

/**
 * An article category. Parcelable so the list can travel in the "category" extra; equality (used
 * by indexOf) compares id and title.
 */
data class ArticleCategoryListModel(
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("title")
    val title: String? = ""
) : android.os.Parcelable {
    /**
     * This reads in the same order writeToParcel writes, id then title. Changing one side alone
     * misreads the parcel.
     */
    constructor(parcel: android.os.Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    )

    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        // writeValue keeps a null id apart from 0.
        parcel.writeValue(id)
        parcel.writeString(title)
    }

    /**
     * The parcel holds no file descriptors, so the flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR because Parcelable looks the creator up by that static name on the
     * class.
     */
    companion object CREATOR : android.os.Parcelable.Creator<ArticleCategoryListModel> {
        override fun createFromParcel(parcel: Parcel): ArticleCategoryListModel {
            return ArticleCategoryListModel(parcel)
        }

        /**
         * The slots start null; the caller fills them.
         */
        override fun newArray(size: Int): Array<ArticleCategoryListModel?> {
            return arrayOfNulls(size)
        }
    }
}
