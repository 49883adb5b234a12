package comm.comquas.elibrary.frag

/**
 * Argument keys private to this file, matching names used elsewhere.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
