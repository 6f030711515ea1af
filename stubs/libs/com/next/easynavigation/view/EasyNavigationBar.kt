// Stand-in for EasyNavigationBar: a fragment container, a divider and a row of icon + title tabs
// that switch fragments by show/hide. Badge and centre-button settings are stored, not drawn.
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
        fun onTabSelectEvent(view: View?, position: Int): Boolean

        fun onTabReSelectEvent(view: View?, position: Int): Boolean
    }

    interface OnTabLoadListener {
        fun onTabLoadCompleteEvent()
    }

    private var titles: Array<String> = emptyArray()
    private var normalIcons = IntArray(0)
    private var selectIcons = IntArray(0)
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
    private var loaded = BooleanArray(0)
    private var current = -1
    private val row = LinearLayout(context)

    init {
        orientation = VERTICAL
    }

    fun titleItems(titles: Array<String>) = apply { this.titles = titles }
    fun normalIconItems(icons: IntArray) = apply { normalIcons = icons }
    fun selectIconItems(icons: IntArray) = apply { selectIcons = icons }
    /**
     * The flag is ignored here. In the library it allows swiping between tab pages, but this stub
     * has no pager and changes tabs only on a tap or selectTab.
     */
    fun canScroll(@Suppress("UNUSED_PARAMETER") canScroll: Boolean) = this
    fun navigationHeight(dp: Int) = apply { navigationHeight = dp }
    fun tabTextSize(size: Int) = apply { tabTextSize = size }
    fun textSizeType(type: Int) = apply { textSizeType = type }
    fun normalTextColor(color: Int) = apply { normalTextColor = color }
    fun selectTextColor(color: Int) = apply { selectTextColor = color }
    fun lineHeight(dp: Int) = apply { lineHeight = dp }
    fun lineColor(color: Int) = apply { lineColor = color }
    fun setMsgPointColor(color: Int) = apply { msgPointColor = color }
    fun setMsgPointMoreRadius(radius: Int) = apply { msgPointMoreRadius = radius }
    fun setMsgPointMoreWidth(width: Float) = apply { msgPointMoreWidth = width }
    fun setMsgPointMoreHeight(height: Float) = apply { msgPointMoreHeight = height }
    fun hintPointLeft(left: Int) = apply { hintPointLeft = left }
    fun hintPointTop(top: Int) = apply { hintPointTop = top }
    fun hintPointSize(size: Float) = apply { hintPointSize = size }
    fun msgPointLeft(left: Int) = apply { msgPointLeft = left }
    fun msgPointTop(top: Int) = apply { msgPointTop = top }
    fun msgPointTextSize(size: Int) = apply { msgPointTextSize = size }
    fun msgPointSize(size: Float) = apply { msgPointSize = size }
    fun centerAlignBottom(alignBottom: Boolean) = apply { centerAlignBottom = alignBottom }
    fun centerTextTopMargin(margin: Int) = apply { centerTextTopMargin = margin }
    fun centerTextSize(size: Int) = apply { centerTextSize = size }
    fun setOnTabClickListener(listener: OnTabClickListener) = apply { tabClickListener = listener }
    fun setOnTabLoadListener(listener: OnTabLoadListener) = apply { tabLoadListener = listener }
    fun fragmentList(fragments: List<Fragment>) = apply { this.fragments = fragments }
    fun fragmentManager(manager: FragmentManager) = apply { fragmentManager = manager }

    fun build() = apply {
        val manager = checkNotNull(fragmentManager) { "fragmentManager() must be set before build()" }
        removeAllViews()
        row.removeAllViews()
        loaded = BooleanArray(fragments.size)
        current = -1
        containerId = View.generateViewId()
        addView(FrameLayout(context).apply { id = containerId }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val line = View(context)
        line.setBackgroundColor(lineColor)
        addView(line, LayoutParams(LayoutParams.MATCH_PARENT, dp(lineHeight)))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(navigationHeight)))
        val unit = if (textSizeType == 1) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_DIP
        for (i in titles.indices) {
            val title = TextView(context)
            title.text = titles[i]
            title.setTextSize(unit, tabTextSize.toFloat())
            title.gravity = Gravity.CENTER
            val tab = LinearLayout(context)
            tab.orientation = VERTICAL
            tab.gravity = Gravity.CENTER
            tab.addView(ImageView(context), LayoutParams(dp(24), dp(24)))
            val titleParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            titleParams.topMargin = dp(2)
            tab.addView(title, titleParams)
            tab.setOnClickListener { onTabTapped(it, i) }
            row.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Fragments restored after a recreation point at an old container id: remove them.
        val transaction = manager.beginTransaction()
        for (i in fragments.indices) {
            val existing = manager.findFragmentByTag(fragmentTag(i))
            if (existing === fragments[i]) loaded[i] = true else if (existing != null) transaction.remove(existing)
        }
        switchTo(0, transaction)
        transaction.commitNowAllowingStateLoss()
        tabLoadListener?.onTabLoadCompleteEvent()
    }

    /**
     * smoothScroll is ignored here, whereas the library passes it to its pager. In this stub the
     * switch is an immediate show and hide.
     */
    fun selectTab(position: Int, @Suppress("UNUSED_PARAMETER") smoothScroll: Boolean) = select(position)

    private fun onTabTapped(view: View, position: Int) {
        val listener = tabClickListener
        if (position == current) {
            listener?.onTabReSelectEvent(view, position)
        } else if (listener == null || !listener.onTabSelectEvent(view, position)) {
            select(position)
        }
    }

    private fun select(position: Int) {
        val transaction = (fragmentManager ?: return).beginTransaction()
        if (switchTo(position, transaction)) transaction.commitAllowingStateLoss()
    }

    private fun switchTo(position: Int, transaction: FragmentTransaction): Boolean {
        if (position == current || position !in loaded.indices) return false
        current = position
        if (!loaded[position]) {
            transaction.add(containerId, fragments[position], fragmentTag(position))
            loaded[position] = true
        }
        for (i in fragments.indices) {
            if (i == position) transaction.show(fragments[i]) else if (loaded[i]) transaction.hide(fragments[i])
        }
        for (i in 0 until row.childCount) {
            val tab = row.getChildAt(i) as LinearLayout
            val icons = if (i == position) selectIcons else normalIcons
            if (i < icons.size) (tab.getChildAt(0) as ImageView).setImageResource(icons[i])
            (tab.getChildAt(1) as TextView).setTextColor(if (i == position) selectTextColor else normalTextColor)
        }
        return true
    }

    private fun fragmentTag(position: Int) = "EasyNavigationBar:$position"

    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
