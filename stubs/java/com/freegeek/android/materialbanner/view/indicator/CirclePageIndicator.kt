/*
 * Stand-in for com.freegeek.android.materialbanner.view.indicator.CirclePageIndicator (the
 * MaterialBanner library is not served by the registries this build uses): one circle per page,
 * the current one filled, with the colours, radius and spacing HomeFragment sets.
 */
package com.freegeek.android.materialbanner.view.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CirclePageIndicator @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var strokeColor: Int = 0
        set(value) { field = value; invalidate() }
    var fillColor: Int = 0
        set(value) { field = value; invalidate() }
    var radius: Float = 6f
        set(value) { field = value; requestLayout() }
    var between: Float = 10f
        set(value) { field = value; requestLayout() }

    private var viewPager: ViewPager? = null
    private val strokeWidth = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            invalidate()
        }
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        requestLayout()
        invalidate()
    }

    private fun count(): Int = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = count()
        val width = if (count == 0) 0f else count * 2 * radius + (count - 1) * between + 2 * strokeWidth
        setMeasuredDimension(
            width.toInt() + paddingLeft + paddingRight,
            (2 * radius + 2 * strokeWidth).toInt() + paddingTop + paddingBottom
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = viewPager?.currentItem ?: 0
        val cy = paddingTop + strokeWidth + radius
        for (i in 0 until count()) {
            val cx = paddingLeft + strokeWidth + radius + i * (2 * radius + between)
            if (i == current) {
                paint.style = Paint.Style.FILL
                paint.color = fillColor
            } else {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeWidth
                paint.color = strokeColor
            }
            canvas.drawCircle(cx, cy, radius, paint)
        }
    }
}
