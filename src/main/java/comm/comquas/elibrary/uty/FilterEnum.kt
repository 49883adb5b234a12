package comm.comquas.elibrary.uty

/**
 * Hawk keys (via toString()) of the filter look-up lists and the user's selections.
 */
enum class FilterEnum {
    /**
     * Each entry's name is its Hawk key, so renaming an entry loses whatever was stored under the
     * old name.
     */
    FilterYearStudyTeaching,
    FilterSubject,
    FilterLicense,
    FilterResourceFormat,
    AccessibleRight,
    SelectedHistoryLicensePosition,
    SelectedHistoryResourceFormatPosition,
    SelectedSubject,
    SelectedYearStudyTeaching,
    SelectedLicense,
    SelectedResourceFormat
}
