/*
 * Carries upload choices for a resource: subject ids, access-right strings, flags, format and
 * status text, and three optional image files.
 */
package comm.comquas.elibrary.model

import java.io.File
import java.util.ArrayList

/**
 * Every property is nullable with a default, so a no-argument instance has null lists and files,
 * false flags and empty strings.
 */
data class UploadResource2DataModel(
    var selectedSubjectList: ArrayList<Int>?=null,
    var selectedAccessibleRightList: ArrayList<String>?=null,
    var allowFeedback: Boolean? = false,
    var allowDownload: Boolean? = false,
    var allowEdit:Boolean? = false,
    var isPublishing: Boolean? = false,
    var resourceFormat: String? = "",
    var approvedStatus:String? = "",
    var coverImageFile: File?=null,
    var previewImageFile: File? = null,
    var mediaImageFile: File? = null,
    var isLocked: Boolean? = false,
    var isFeatured: Boolean? = false,
) {
}
