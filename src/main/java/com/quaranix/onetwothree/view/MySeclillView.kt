/*
 * A TextView that counts down seconds: setallTime stores the count, and start runs tick, which
 * shows the value and reposts itself on the view's queue every second until it reaches zero, then
 * calls the listener once.
 */
package com.quaranix.onetwothree.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A countdown shown as HH:mm:ss, ticking each second; calls the listener when it reaches zero.
 */
class MySeclillView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    interface TimeOverListener {
        fun timeOver()
    }

    private var listener: TimeOverListener? = null
    private var left = 0

    private val tick = object : Runnable {
        override fun run() {
            showLeft()
            // The zero value is shown before the listener fires: with 2 seconds the text goes
            // 00:00:02, 00:00:01, 00:00:00, then timeOver.
            if (left <= 0) {
                listener?.timeOver()
            } else {
                left--
                postDelayed(this, 1000)
            }
        }
    }

    fun setOnTimeOverListener(listener: TimeOverListener): MySeclillView {
        this.listener = listener
        return this
    }

    /**
     * Seconds to count down.
     */
    fun setallTime(seconds: Int): MySeclillView {
        left = maxOf(seconds, 0)
        return this
    }

    /**
     * Starts the countdown, replacing any running one.
     */
    fun start() {
        removeCallbacks(tick)
        tick.run()
    }

    private fun showLeft() {
        // 3725 seconds shows 01:02:05; hours are not wrapped at 24.
        text = String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
    }

    /**
     * Detaching stops the ticks while left keeps its value, so start must be called again after
     * the view is attached again.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
