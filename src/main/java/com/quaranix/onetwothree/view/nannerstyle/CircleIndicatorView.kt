/*
 * Draws the banner's page indicator as a row of dots. The banner reports the page count and scroll
 * events through the Indicator interface; these set count, position and offset and trigger a
 * redraw. All dots are first painted half-transparent, and then one full-colour dot is drawn at
 * position + offset. While a finger drags between two pages, that dot slides between them unless
 * isFollowTouch is off, in which case it jumps on selection.
 */
package com.quaranix.onetwothree.view.nannerstyle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import com.to.aboomy.banner.Indicator

/** Banner indicator: a circle per page, the current one opaque; with [isFollowTouch] it follows the scroll. */
class CircleIndicatorView(context: Context) : View(context), Indicator {
    var circleColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }
    var isFollowTouch = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The radius is 3 dp in pixels, and the gap between dots is one diameter.
     */
    private val radius = 3 * resources.displayMetrics.density
    private val spacing = 2 * radius
    private var count = 0
    private var position = 0
    private var offset = 0f

    override fun getView() = this

    override fun getParams(): RelativeLayout.LayoutParams? = null

    override fun initIndicatorCount(pagerCount: Int) {
        count = pagerCount
        // Resets to the first page and remeasures, since the width depends on count.
        onPageSelected(0)
        requestLayout()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (isFollowTouch) moveTo(position, positionOffset)
    }

    override fun onPageSelected(position: Int) = moveTo(position, 0f)

    private fun moveTo(position: Int, offset: Float) {
        this.position = position
        this.offset = offset
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 the radius is 6 px and the spacing 12 px, so 5 pages measure 5*12 + 4*12 =
        // 108 px plus padding; the height is one diameter plus padding.
        val width = if (count == 0) 0f else count * 2 * radius + (count - 1) * spacing
        setMeasuredDimension(
            resolveSize((width + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((2 * radius + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        val y = paddingTop + radius
        // 0x80 replaces the colour's alpha, so idle dots show at about half opacity.
        paint.color = ColorUtils.setAlphaComponent(circleColor, 0x80)
        for (i in 0 until count) canvas.drawCircle(centerX(i.toFloat()), y, radius, paint)
        paint.color = circleColor
        canvas.drawCircle(centerX(position + offset), y, radius, paint)
    }

    /**
     * Dots are one diameter plus spacing apart; at density 2, dot 2 is centred at paddingLeft + 6
     * + 2*24 = paddingLeft + 54, and an offset of 0.5 puts the bright dot halfway between two
     * dots.
     */
    private fun centerX(index: Float) = paddingLeft + radius + index * (2 * radius + spacing)
}
