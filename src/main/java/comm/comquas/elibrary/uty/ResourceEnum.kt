package comm.comquas.elibrary.uty

/**
 * What the upload screens are doing with a resource (compared with actionType via toString()).
 */
enum class ResourceEnum {
    /**
     * Renaming an entry changes its toString(), which is what actionType is compared with.
     */
    ResourceUpload,
    ResourceEdit,
    ResourceNewVersion
}
