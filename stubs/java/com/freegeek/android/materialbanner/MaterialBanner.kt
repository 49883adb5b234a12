/*
 * Stand-in for com.freegeek.android.materialbanner.MaterialBanner (the MaterialBanner library is
 * not served by the registries this build uses), written from HomeFragment's calls: a ViewPager of
 * pages made by a holder creator, an optional CirclePageIndicator at the bottom, a page
 * transformer, timed turning, an item click listener and the dip2Pix helper.
 */
package com.freegeek.android.materialbanner

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.freegeek.android.materialbanner.holder.Holder
import com.freegeek.android.materialbanner.holder.ViewHolderCreator
import com.freegeek.android.materialbanner.view.indicator.CirclePageIndicator

class MaterialBanner<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private val viewPager = ViewPager(context)
    private var indicator: CirclePageIndicator? = null
    private var onItemClickListener: OnItemClickListener? = null
    private var turningTime = 0L

    private val turning = object : Runnable {
        override fun run() {
            val count = viewPager.adapter?.count ?: 0
            if (count > 1) viewPager.currentItem = (viewPager.currentItem + 1) % count
            postDelayed(this, turningTime)
        }
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setPages(holderCreator: ViewHolderCreator<out Holder<T>>, data: List<T>): MaterialBanner<T> {
        val items = data.toList()
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = items.size

            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val holder = holderCreator.createHolder()
                val view = holder.createView(container.context)
                holder.updateUI(container.context, position, items[position])
                view.setOnClickListener { onItemClickListener?.onItemClick(position) }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        indicator?.setViewPager(viewPager)
        return this
    }

    fun setIndicator(indicator: CirclePageIndicator?): MaterialBanner<T> {
        this.indicator?.let { removeView(it) }
        this.indicator = indicator
        if (indicator != null) {
            (indicator.parent as? ViewGroup)?.removeView(indicator)
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            lp.bottomMargin = dip2Pix(context, 8f)
            addView(indicator, lp)
            indicator.setViewPager(viewPager)
        }
        return this
    }

    fun setTransformer(transformer: ViewPager.PageTransformer): MaterialBanner<T> {
        viewPager.setPageTransformer(true, transformer)
        return this
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener): MaterialBanner<T> {
        this.onItemClickListener = onItemClickListener
        return this
    }

    fun startTurning(turningTime: Long): MaterialBanner<T> {
        stopTurning()
        this.turningTime = turningTime
        postDelayed(turning, turningTime)
        return this
    }

    fun stopTurning() {
        removeCallbacks(turning)
    }

    companion object {
        @JvmStatic
        fun dip2Pix(context: Context?, dp: Float): Int {
            val metrics = context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
            return (dp * metrics.density + 0.5f).toInt()
        }
    }
}
