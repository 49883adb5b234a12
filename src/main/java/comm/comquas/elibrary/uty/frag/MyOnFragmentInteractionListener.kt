package comm.comquas.elibrary.uty.frag

/**
 * Implemented by the activity that hosts the fragments; a fragment reports where it came from.
 */
interface MyOnFragmentInteractionListener {
    /**
     * from may be null, so implementations have to handle a call that names no source.
     */
    fun onFragmentInteraction(from: String?)
}
