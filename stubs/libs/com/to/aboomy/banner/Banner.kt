// Stand-in for the aboomy Banner and its interfaces: snapped pages with an Indicator view over them.
package com.to.aboomy.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import stubsupport.SnapBanner

interface Indicator {
    fun getView(): View

    /** Where the view sits in the banner; null puts it at the bottom centre. */
    fun getParams(): RelativeLayout.LayoutParams?

    fun initIndicatorCount(pagerCount: Int)

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)

    fun onPageSelected(position: Int)
}

interface HolderCreator {
    fun createView(context: Context, index: Int, o: Any?): View
}

interface OnPageItemClickListener {
    fun onPageItemClick(view: View, position: Int)
}

/**
 * Unlike the library's Banner, this has no setAutoPlay or setAutoTurningTime, so pages turn only
 * when swiped.
 */
class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SnapBanner(context, attrs) {

    private var indicator: Indicator? = null
    private var creator: HolderCreator? = null
    private var clickListener: OnPageItemClickListener? = null

    fun setIndicator(indicator: Indicator) = apply {
        this.indicator?.let { removeView(it.getView()) }
        this.indicator = indicator
        addView(indicator.getView(), indicator.getParams() ?: bottomCentre(10))
        indicator.initIndicatorCount(items.size)
    }

    fun setHolderCreator(creator: HolderCreator) = apply {
        this.creator = creator
        adapter.notifyDataSetChanged()
    }

    fun setOnPageClickListener(listener: OnPageItemClickListener) = apply { clickListener = listener }

    fun setPages(items: List<Any?>) {
        showPages(items.toList())
        indicator?.initIndicatorCount(items.size)
        indicator?.onPageSelected(0)
    }

    override fun pageCount() = if (creator == null) 0 else items.size

    // Each page is a FrameLayout holding the view the HolderCreator makes when it is bound.
    override fun createPage(parent: ViewGroup): RecyclerView.ViewHolder {
        val frame = FrameLayout(parent.context)
        frame.layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val holder = object : RecyclerView.ViewHolder(frame) {}
        frame.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) clickListener?.onPageItemClick(it, position)
        }
        return holder
    }

    override fun bindPage(holder: RecyclerView.ViewHolder, position: Int) {
        val frame = holder.itemView as FrameLayout
        val page = checkNotNull(creator).createView(frame.context, position, items[position])
        frame.removeAllViews()
        frame.addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun onPageSettled(page: Int) {
        indicator?.onPageSelected(page)
    }

    override fun onPagerScrolled(dx: Int, dy: Int) {
        val position = pages.findFirstVisibleItemPosition()
        val page = pages.findViewByPosition(position) ?: return
        if (page.width > 0) indicator?.onPageScrolled(position, -page.left / page.width.toFloat(), -page.left)
    }
}
