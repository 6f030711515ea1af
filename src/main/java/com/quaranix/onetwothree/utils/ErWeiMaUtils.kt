/*
 * Turns text into a QR code bitmap with ZXing. It fills one pixel per matrix cell in the given
 * colours, then may draw a square logo over the centre.
 */
package com.quaranix.onetwothree.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object ErWeiMaUtils {
    /**
     * A QR code of content (errorCorrection "L", "M", "Q" or "H"; margin in modules) with logo,
     * when given, drawn in the middle at logoPercent of the width; null for empty content.
     */
    @JvmStatic
    fun createQRCodeBitmap(
        content: String, width: Int, height: Int, characterSet: String, errorCorrection: String, margin: String,
        colorBlack: Int, colorWhite: Int, logo: Bitmap?, logoPercent: Float
    ): Bitmap? {
        // Empty content, or a width or height that is zero or less, returns null instead of
        // reaching the encoder.
        if (content.isEmpty() || width <= 0 || height <= 0) return null
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to characterSet,
            EncodeHintType.ERROR_CORRECTION to errorCorrection,
            EncodeHintType.MARGIN to margin
        )
        // The matrix is scaled to exactly width by height, so it can be read cell for cell into
        // the pixel array.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Pixels are stored row by row. With width 200, the cell at x 5, y 2 goes to index
                // 405.
                pixels[y * width + x] = if (matrix.get(x, y)) colorBlack else colorWhite
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        if (logo != null && logoPercent > 0f) {
            // The logo is a square sized from the width alone and centred on both axes. For
            // example, width 400 and 0.2 give an 80-pixel logo at left 160.
            val size = width * logoPercent
            val left = (width - size) / 2
            val top = (height - size) / 2
            Canvas(bitmap).drawBitmap(logo, null, RectF(left, top, left + size, top + size), null)
        }
        return bitmap
    }
}
