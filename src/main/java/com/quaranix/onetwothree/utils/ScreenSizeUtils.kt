/*
 * Reads the display's width and height in pixels once, at construction; getInstance builds a new
 * object on each call.
 */
package com.quaranix.onetwothree.utils

import android.content.Context

/**
 * The screen's size in pixels.
 */
class ScreenSizeUtils private constructor(context: Context) {
    val screenWidth: Int = context.resources.displayMetrics.widthPixels
    val screenHeight: Int = context.resources.displayMetrics.heightPixels

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ScreenSizeUtils(context)
    }
}
