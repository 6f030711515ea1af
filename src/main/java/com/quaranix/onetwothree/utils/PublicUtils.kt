/*
 * Captures part of a window as a bitmap by drawing the whole decor view into an off-screen bitmap
 * and cutting out the rectangle the given view covers.
 */
package com.quaranix.onetwothree.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.Window

object PublicUtils {
    /**
     * What view shows in window, as a bitmap; null while the view has no size.
     */
    @JvmStatic
    fun getBitmap(view: View, window: Window): Bitmap? {
        val decor = window.decorView
        if (view.width <= 0 || view.height <= 0 || decor.width <= 0 || decor.height <= 0) return null
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // Clamping keeps the crop origin inside the bitmap, and minOf keeps the size inside it; a
        // 300 px wide view at x=900 in a 1080 px decor gives a 180 px wide result.
        val x = location[0].coerceIn(0, decor.width - 1)
        val y = location[1].coerceIn(0, decor.height - 1)
        return Bitmap.createBitmap(screen, x, y, minOf(view.width, decor.width - x), minOf(view.height, decor.height - y))
    }
}
