package comm.comquas.elibrary.uty.ui.mybanner

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Pages sliding out to the left move normally; pages coming in from the right fade in and grow
 * from 75 % as if from behind.
 */
class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        when {
            // Fully off screen on the left.
            position < -1 -> view.alpha = 0f
            // The page leaving to the left slides with its normal motion and no other change.
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            position <= 1 -> {
                view.alpha = 1 - position
                // Cancels the pager's own slide, so the incoming page stays in place behind the
                // outgoing one.
                view.translationX = view.width * -position
                // Grows from 0.75 at position 1 to 1 at position 0. At 0.5 the scale is 0.75 +
                // 0.25 * 0.5 = 0.875 and alpha is 0.5.
                val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }
            else -> view.alpha = 0f
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
