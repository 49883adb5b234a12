/*
 * Holds the fields of an uploaded resource as a mutable data class that Android can pass between
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and the secondary
 * constructor reads them back in that same order. CREATOR's createFromParcel rebuilds an instance
 * through that constructor. Adding, removing or reordering a field therefore means changing the
 * constructor and writeToParcel together.
 */
package comm.comquas.elibrary.model

import android.os.Parcel

data class UploadResource1DataModel(
    var title: String? = "",
    var strand: String? = "",
    var subStrand: String? = "",
    var lesson: String? = "",
    var author: String? = "",
    var publisher: String? = "",
    var publishingYear: Int = 0,
    var suitableYear: ArrayList<String>? = null,
    var url: String? = "",
    var additionalInfo: String? = "",
    var licenseId: String? = "",
    var slug: String? = "",
    var description: String? = "",
    var publishingMonth: Int = 0,
    var keywords: String? = "",
    var actionType: String? = "",
    var subject: ArrayList<String>? = null,
    var accessibleRight: ArrayList<String>? = null,
    var allowFeedBack: Boolean? = false,
    var allowDownload: Boolean? = false,
    var allowEdit: Boolean? = false,
    var resourceFormat: String? = "",
    var resourceId: Int = 0,
    var coverImage: String? = "",
    var previewFile: String? = "",
    var mediaFile: String? = "",
    var published: Int = 0,
    var approvalStatus: Int = -1,
    var isFeatured: Int = 0,
    var isLocked: Int = 0
) : android.os.Parcelable {
    /**
     * Reads each value with the reader that matches its writer in writeToParcel. One step out of
     * order shifts every later field. A null list written earlier comes back as null from
     * createStringArrayList. The three flags use readValue with a safe cast, so a null flag stays
     * null rather than turning into false.
     */
    constructor(parcel: android.os.Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * Writes the values in the order the parcel constructor reads them, using a matching writer
     * for each type: strings, ints, string lists and boxed values.
     */
    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(strand)
        parcel.writeString(subStrand)
        parcel.writeString(lesson)
        parcel.writeString(author)
        parcel.writeString(publisher)
        parcel.writeInt(publishingYear)
        // A null list is still written, as a null marker, so the constructor's
        // createStringArrayList keeps its position and returns null.
        parcel.writeStringList(suitableYear)
        parcel.writeString(url)
        parcel.writeString(additionalInfo)
        parcel.writeString(licenseId)
        parcel.writeString(slug)
        parcel.writeString(description)
        parcel.writeInt(publishingMonth)
        parcel.writeString(keywords)
        parcel.writeString(actionType)
        parcel.writeStringList(subject)
        parcel.writeStringList(accessibleRight)
        // writeValue is used because these flags are nullable Boolean. It records a type tag, so
        // null can be written and read back.
        parcel.writeValue(allowFeedBack)
        parcel.writeValue(allowDownload)
        parcel.writeValue(allowEdit)
        parcel.writeString(resourceFormat)
        parcel.writeInt(resourceId)
        parcel.writeString(coverImage)
        parcel.writeString(previewFile)
        parcel.writeString(mediaFile)
        parcel.writeInt(published)
        parcel.writeInt(approvalStatus)
        parcel.writeInt(isFeatured)
        parcel.writeInt(isLocked)
    }

    /**
     * Returns 0 because the parcel carries only plain values and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android uses to
     * unparcel instances.
     */
    companion object CREATOR : android.os.Parcelable.Creator<UploadResource1DataModel> {
        override fun createFromParcel(parcel: Parcel): UploadResource1DataModel {
            return UploadResource1DataModel(parcel)
        }

        /**
         * Builds an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<UploadResource1DataModel?> {
            return arrayOfNulls(size)
        }
    }
}
