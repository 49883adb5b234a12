package comm.comquas.elibrary.uty.recy

import android.os.SystemClock
import android.view.View

/**
 * Runs onSafeClick, ignoring a further click that comes within a second of the last one handled.
 */
class SafeClickListener(
    private val defaultInterval: Long = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    /**
     * Null until the first click, so the first click always runs.
     */
    private var lastTimeClicked: Long? = null

    override fun onClick(v: View) {
        // elapsedRealtime does not jump when the wall clock is changed, so the interval holds
        // across clock changes.
        val now = SystemClock.elapsedRealtime()
        val last = lastTimeClicked
        // A blocked click does not restart the interval. With 1000 ms, clicks at 0, 600 and 1100
        // run the first and the third.
        if (last != null && now - last < defaultInterval) return
        lastTimeClicked = now
        onSafeClick(v)
    }
}

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // Each call makes a new listener, so the interval is kept per view and starts over when set
    // again.
    setOnClickListener(SafeClickListener(onSafeClick = onSafeClick))
}
