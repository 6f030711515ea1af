// Stand-in for EasyNavigationBar's bottom navigation view: build() lays out a fragment container,
// a divider line and a row of icon + title tabs, and switches fragments by show/hide.
// Message badges and the centre button are not drawn; their settings are only kept.
package com.next.easynavigation.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class EasyNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnTabClickListener {
        /** A tap on a tab other than the current one; returning true keeps the current tab. */
        fun onTabSelectEvent(view: View?, position: Int): Boolean

        /** A tap on the current tab. */
        fun onTabReSelectEvent(view: View?, position: Int): Boolean
    }

    interface OnTabLoadListener {
        fun onTabLoadCompleteEvent()
    }

    private var titles: Array<String> = emptyArray()
    private var normalIcons = IntArray(0)
    private var selectIcons = IntArray(0)
    private var canScroll = false
    private var navigationHeight = 60
    private var tabTextSize = 12
    private var textSizeType = 1
    private var normalTextColor = Color.GRAY
    private var selectTextColor = Color.BLACK
    private var lineHeight = 1
    private var lineColor = Color.LTGRAY
    private var msgPointColor = Color.RED
    private var msgPointMoreRadius = 0
    private var msgPointMoreWidth = 0f
    private var msgPointMoreHeight = 0f
    private var hintPointLeft = 0
    private var hintPointTop = 0
    private var hintPointSize = 0f
    private var msgPointLeft = 0
    private var msgPointTop = 0
    private var msgPointTextSize = 0
    private var msgPointSize = 0f
    private var centerAlignBottom = false
    private var centerTextTopMargin = 0
    private var centerTextSize = 0
    private var tabClickListener: OnTabClickListener? = null
    private var tabLoadListener: OnTabLoadListener? = null
    private var fragments: List<Fragment> = emptyList()
    private var fragmentManager: FragmentManager? = null

    private var containerId = View.NO_ID
    private val tabs = ArrayList<LinearLayout>()
    private var loaded = BooleanArray(0)
    private var current = -1

    init {
        orientation = VERTICAL
    }

    fun titleItems(titles: Array<String>): EasyNavigationBar = apply { this.titles = titles }
    fun normalIconItems(icons: IntArray): EasyNavigationBar = apply { normalIcons = icons }
    fun selectIconItems(icons: IntArray): EasyNavigationBar = apply { selectIcons = icons }
    fun canScroll(canScroll: Boolean): EasyNavigationBar = apply { this.canScroll = canScroll }
    fun navigationHeight(dp: Int): EasyNavigationBar = apply { navigationHeight = dp }
    fun tabTextSize(size: Int): EasyNavigationBar = apply { tabTextSize = size }
    fun setMsgPointColor(color: Int): EasyNavigationBar = apply { msgPointColor = color }
    fun setMsgPointMoreRadius(radius: Int): EasyNavigationBar = apply { msgPointMoreRadius = radius }
    fun setMsgPointMoreWidth(width: Float): EasyNavigationBar = apply { msgPointMoreWidth = width }
    fun setMsgPointMoreHeight(height: Float): EasyNavigationBar = apply { msgPointMoreHeight = height }
    fun hintPointLeft(left: Int): EasyNavigationBar = apply { hintPointLeft = left }
    fun hintPointTop(top: Int): EasyNavigationBar = apply { hintPointTop = top }
    fun hintPointSize(size: Float): EasyNavigationBar = apply { hintPointSize = size }
    fun msgPointLeft(left: Int): EasyNavigationBar = apply { msgPointLeft = left }
    fun msgPointTop(top: Int): EasyNavigationBar = apply { msgPointTop = top }
    fun msgPointTextSize(size: Int): EasyNavigationBar = apply { msgPointTextSize = size }
    fun msgPointSize(size: Float): EasyNavigationBar = apply { msgPointSize = size }
    fun centerAlignBottom(alignBottom: Boolean): EasyNavigationBar = apply { centerAlignBottom = alignBottom }
    fun centerTextTopMargin(margin: Int): EasyNavigationBar = apply { centerTextTopMargin = margin }
    fun centerTextSize(size: Int): EasyNavigationBar = apply { centerTextSize = size }
    fun normalTextColor(color: Int): EasyNavigationBar = apply { normalTextColor = color }
    fun selectTextColor(color: Int): EasyNavigationBar = apply { selectTextColor = color }
    fun lineHeight(dp: Int): EasyNavigationBar = apply { lineHeight = dp }
    fun textSizeType(type: Int): EasyNavigationBar = apply { textSizeType = type }
    fun lineColor(color: Int): EasyNavigationBar = apply { lineColor = color }
    fun setOnTabClickListener(listener: OnTabClickListener): EasyNavigationBar = apply { tabClickListener = listener }
    fun setOnTabLoadListener(listener: OnTabLoadListener): EasyNavigationBar = apply { tabLoadListener = listener }
    fun fragmentList(fragments: List<Fragment>): EasyNavigationBar = apply { this.fragments = fragments }
    fun fragmentManager(manager: FragmentManager): EasyNavigationBar = apply { fragmentManager = manager }

    fun build(): EasyNavigationBar {
        val manager = checkNotNull(fragmentManager) { "fragmentManager() must be set before build()" }
        removeAllViews()
        tabs.clear()
        loaded = BooleanArray(fragments.size)
        current = -1

        val container = FrameLayout(context)
        containerId = View.generateViewId()
        container.id = containerId
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val line = View(context)
        line.setBackgroundColor(lineColor)
        addView(line, LayoutParams(LayoutParams.MATCH_PARENT, dp(lineHeight)))

        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(navigationHeight)))
        val unit = if (textSizeType == 1) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_DIP
        for (i in titles.indices) {
            val tab = LinearLayout(context)
            tab.orientation = VERTICAL
            tab.gravity = Gravity.CENTER
            val icon = ImageView(context)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            tab.addView(icon, LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP)))
            val title = TextView(context)
            title.text = titles[i]
            title.setTextSize(unit, tabTextSize.toFloat())
            title.gravity = Gravity.CENTER
            tab.addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
            tab.setOnClickListener { onTabTapped(it, i) }
            row.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            tabs.add(tab)
        }

        // Fragments restored by the system after a recreation still point at an old container id:
        // drop them in the same immediate transaction that adds tab 0, before the activity starts.
        val transaction = manager.beginTransaction()
        for (i in fragments.indices) {
            val existing = manager.findFragmentByTag(fragmentTag(i))
            if (existing === fragments[i]) loaded[i] = true else if (existing != null) transaction.remove(existing)
        }
        switchTo(0, transaction)
        transaction.commitNowAllowingStateLoss()
        tabLoadListener?.onTabLoadCompleteEvent()
        return this
    }

    /** Switches to [position] without calling the tab click listener; there is no pager, so nothing scrolls. */
    @Suppress("UNUSED_PARAMETER")
    fun selectTab(position: Int, smoothScroll: Boolean) {
        select(position)
    }

    private fun onTabTapped(view: View, position: Int) {
        val listener = tabClickListener
        if (position == current) {
            listener?.onTabReSelectEvent(view, position)
        } else if (listener == null || !listener.onTabSelectEvent(view, position)) {
            select(position)
        }
    }

    private fun select(position: Int) {
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
        if (switchTo(position, transaction)) transaction.commitAllowingStateLoss()
    }

    /** Puts the show/hide (and first add) for [position] into [transaction] and recolours the tabs. */
    private fun switchTo(position: Int, transaction: FragmentTransaction): Boolean {
        if (position == current || position !in fragments.indices || containerId == View.NO_ID) return false
        current = position
        if (!loaded[position]) {
            transaction.add(containerId, fragments[position], fragmentTag(position))
            loaded[position] = true
        }
        for (i in fragments.indices) {
            if (i == position) transaction.show(fragments[i]) else if (loaded[i]) transaction.hide(fragments[i])
        }
        for (i in tabs.indices) {
            val selected = i == position
            val icons = if (selected) selectIcons else normalIcons
            if (i < icons.size) (tabs[i].getChildAt(0) as ImageView).setImageResource(icons[i])
            (tabs[i].getChildAt(1) as TextView).setTextColor(if (selected) selectTextColor else normalTextColor)
        }
        return true
    }

    private fun fragmentTag(position: Int) = "EasyNavigationBar:$position"

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        const val ICON_SIZE_DP = 24
    }
}
