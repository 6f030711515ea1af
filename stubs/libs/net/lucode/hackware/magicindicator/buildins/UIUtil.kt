// Stand-in for MagicIndicator's UIUtil.dip2px.
package net.lucode.hackware.magicindicator.buildins

import android.content.Context

object UIUtil {
    @JvmStatic
    fun dip2px(context: Context, dpValue: Double) = (dpValue * context.resources.displayMetrics.density + 0.5).toInt()
}
