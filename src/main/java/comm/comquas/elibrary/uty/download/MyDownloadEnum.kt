package comm.comquas.elibrary.uty.download

/**
 * Hawk keys (via toString()) and download states (via state()).
 */
enum class MyDownloadEnum {
    DOWNLOAD_STATE,
    OTHER,
    INTERRUPTED,
    READY,
    DOWNLOADING,
    CURRENT_DOWNLOADING_DATA_MODEL,
    DOWNLOADED_DATA_MODEL;

    /**
     * The state is the entry's position: READY is 3 and DOWNLOADING is 4. Reordering or inserting
     * entries changes the meaning of stored states.
     */
    fun state(): Int = ordinal
}
