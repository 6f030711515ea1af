/*
 * A TextSwitcher that cycles through a list of strings. setText installs the factory for its two
 * TextViews, and setTextList shows the first line at once. startAutoScroll posts next, which after
 * each still period writes the following line into the hidden child and switches to it. setText
 * has to come before setTextList, because the switcher has no child views until a factory is set.
 */
package com.quaranix.onetwothree.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.TranslateAnimation
import android.widget.TextSwitcher
import android.widget.TextView

/**
 * A marquee that scrolls its lines upwards, one at a time.
 */
class VerticalTextview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextSwitcher(context, attrs) {

    private var stillTime = 3000L
    private var lines: List<String> = emptyList()
    private var index = -1
    private var running = false

    private val next = object : Runnable {
        override fun run() {
            if (lines.isNotEmpty()) {
                // With three lines, index goes 1, 2, 0, 1…; setTextList leaves index at 0, so the
                // first scroll shows the second line.
                index = (index + 1) % lines.size
                (getChildAt(1 - displayedChild) as TextView).text = lines[index]
                showNext()
            }
            // The callback is rescheduled even when the list is empty, so lines set later start
            // scrolling without another start call.
            postDelayed(this, stillTime)
        }
    }

    /**
     * Text size in sp, padding in px and colour of the lines.
     */
    fun setText(textSize: Float, padding: Int, textColor: Int) {
        setFactory {
            val tv = TextView(context)
            tv.gravity = Gravity.CENTER_VERTICAL
            tv.maxLines = 1
            tv.setPadding(padding, padding, padding, padding)
            tv.setTextColor(textColor)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            tv
        }
    }

    fun setTextStillTime(time: Long) {
        stillTime = time
    }

    fun setAnimTime(time: Long) {
        // The slide is a fixed 100 px down and 100 px up, not the view's height.
        val inAnim = TranslateAnimation(0f, 0f, 100f, 0f)
        inAnim.duration = time
        val outAnim = TranslateAnimation(0f, 0f, 0f, -100f)
        outAnim.duration = time
        inAnimation = inAnim
        outAnimation = outAnim
    }

    fun setTextList(list: List<String>) {
        // The list is copied, so later changes to the caller's list do not change the rotation.
        lines = ArrayList(list)
        index = -1
        if (lines.isEmpty()) {
            setCurrentText("")
        } else {
            index = 0
            setCurrentText(lines[0])
        }
    }

    fun startAutoScroll() {
        // running prevents posting next twice, which would double the switch rate; stopAutoScroll
        // clears it.
        if (running) return
        running = true
        postDelayed(next, stillTime)
    }

    fun stopAutoScroll() {
        running = false
        removeCallbacks(next)
    }
}
