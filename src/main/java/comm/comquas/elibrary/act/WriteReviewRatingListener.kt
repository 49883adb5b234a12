/*
 * Copies each rating change into a shared Ref.FloatRef for its holder to read; fromUser is
 * ignored, so programmatic changes are also stored.
 */
package comm.comquas.elibrary.act

import android.widget.RatingBar
import kotlin.jvm.internal.Ref

class WriteReviewRatingListener(private val ratingValue: Ref.FloatRef): RatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        ratingValue.element = rating
    }
}
