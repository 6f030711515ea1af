// Stand-in for the aboomy Banner's Indicator: a view laid over the banner that is told the page
// count, the scroll offset and the selected page.
package com.to.aboomy.banner

import android.view.View
import android.widget.RelativeLayout

interface Indicator {
    fun getView(): View

    /** Where the view sits in the banner; null puts it at the bottom centre. */
    fun getParams(): RelativeLayout.LayoutParams?

    fun initIndicatorCount(pagerCount: Int)

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)

    fun onPageSelected(position: Int)
}
