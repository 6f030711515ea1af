package com.quaranix.onetwothree.view.nannerstyle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import com.to.aboomy.banner.Indicator

/**
 * Banner indicator drawing one small circle per page: the current page's circle in [circleColor],
 * the others in the same colour, semi-transparent. With [isFollowTouch] the current circle slides
 * with the scroll offset; otherwise it jumps when a page is selected.
 */
class CircleIndicatorView(context: Context) : View(context), Indicator {

    var circleColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    var isFollowTouch: Boolean = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = dp(3f)
    private val spacing = dp(6f)
    private var count = 0
    private var position = 0
    private var offset = 0f

    override fun getView(): View = this

    override fun getParams(): RelativeLayout.LayoutParams? = null

    override fun initIndicatorCount(pagerCount: Int) {
        count = pagerCount
        position = 0
        offset = 0f
        requestLayout()
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (!isFollowTouch) return
        this.position = position
        offset = positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        this.position = position
        offset = 0f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = if (count == 0) 0f else count * 2 * radius + (count - 1) * spacing
        setMeasuredDimension(
            resolveSize((width + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((2 * radius + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        val cy = paddingTop + radius
        paint.color = ColorUtils.setAlphaComponent(circleColor, 0x80)
        for (i in 0 until count) canvas.drawCircle(centerX(i.toFloat()), cy, radius, paint)
        paint.color = circleColor
        canvas.drawCircle(centerX(position + offset), cy, radius, paint)
    }

    private fun centerX(index: Float): Float = paddingLeft + radius + index * (2 * radius + spacing)

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
