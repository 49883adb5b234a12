/*
 * Gives the banner library one MySimpleHolder per page. createView builds the page's views in code
 * and keeps them in the holder's lateinit fields. updateUI then fills those fields for each slide,
 * so createView has to run before updateUI.
 */
package comm.comquas.elibrary.uty.ui.mybanner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.freegeek.android.materialbanner.holder.Holder
import com.freegeek.android.materialbanner.holder.ViewHolderCreator
import com.squareup.picasso.Picasso
import comm.comquas.elibrary.MyApp

/**
 * Banner pages: the slide image with its title along the bottom.
 */
class MySimpleHolderCreator : ViewHolderCreator<MySimpleHolderCreator.MySimpleHolder> {

    override fun createHolder(): MySimpleHolder = MySimpleHolder()

    class MySimpleHolder : Holder<MySimpleBannerData> {
        private lateinit var imageView: ImageView
        private lateinit var textView: TextView

        override fun createView(context: Context): View {
            // 8 dp in pixels: at density 2.0 this is 16 px, and the bottom padding, three times
            // that, is 48 px.
            val padding = (8 * context.resources.displayMetrics.density).toInt()
            val frameLayout = FrameLayout(context)
            imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            frameLayout.addView(
                imageView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            textView = TextView(context)
            textView.setTextColor(Color.WHITE)
            // 0x80000000 is half-transparent black in ARGB. As a literal it is a Long, hence
            // toInt.
            textView.setBackgroundColor(0x80000000.toInt())
            textView.setPadding(padding, padding, padding, padding * 3)
            frameLayout.addView(
                textView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            )
            return frameLayout
        }

        override fun updateUI(context: Context, position: Int, data: MySimpleBannerData) {
            textView.text = MyApp.displayMyanmarFont(data.title)
            // With no image URL, Picasso is not called and imageView keeps whatever it already
            // held.
            if (!data.mediumImage.isNullOrBlank()) {
                Picasso.get().load(data.mediumImage).into(imageView)
            }
        }
    }
}
