// Stand-in for the aboomy Banner view: a horizontal RecyclerView of full-size pages snapped by
// PagerSnapHelper, with an Indicator view laid over it that follows the paging.
// No looping and no automatic turning.
package com.to.aboomy.banner

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    private val recyclerView = RecyclerView(context)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private val adapter = PageAdapter()
    private var indicator: Indicator? = null
    private var creator: HolderCreator? = null
    private var clickListener: OnPageItemClickListener? = null
    private var items: List<Any?> = emptyList()
    private var current = 0

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val page = snapHelper.findSnapView(layoutManager)?.let { layoutManager.getPosition(it) } ?: return
                if (page != current) {
                    current = page
                    indicator?.onPageSelected(page)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val position = layoutManager.findFirstVisibleItemPosition()
                val page = layoutManager.findViewByPosition(position) ?: return
                if (page.width == 0) return
                val offsetPixels = -page.left
                indicator?.onPageScrolled(position, offsetPixels / page.width.toFloat(), offsetPixels)
            }
        })
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Lays the indicator's view over the pages, replacing an earlier indicator. */
    fun setIndicator(indicator: Indicator): Banner {
        val old = this.indicator
        if (old != null && old !== indicator) removeView(old.getView())
        this.indicator = indicator
        val view = indicator.getView()
        if (view.parent !== this) {
            val params = indicator.getParams() ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                addRule(CENTER_HORIZONTAL)
                bottomMargin = dp(10)
            }
            addView(view, params)
        }
        indicator.initIndicatorCount(items.size)
        return this
    }

    fun setHolderCreator(creator: HolderCreator): Banner {
        this.creator = creator
        adapter.notifyDataSetChanged()
        return this
    }

    fun setOnPageClickListener(listener: OnPageItemClickListener): Banner {
        clickListener = listener
        return this
    }

    /** Replaces the pages and goes back to page 0. */
    fun setPages(items: List<Any?>) {
        this.items = items.toList()
        current = 0
        adapter.notifyDataSetChanged()
        layoutManager.scrollToPositionWithOffset(0, 0)
        indicator?.initIndicatorCount(this.items.size)
        indicator?.onPageSelected(0)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private class PageHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    /** Each page is a FrameLayout holding the view the HolderCreator made for its item. */
    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount(): Int = if (creator == null) 0 else items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val frame = FrameLayout(parent.context)
            frame.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            val holder = PageHolder(frame)
            frame.setOnClickListener { view ->
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) clickListener?.onPageItemClick(view, position)
            }
            return holder
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val page = checkNotNull(creator).createView(holder.frame.context, position, items[position])
            holder.frame.removeAllViews()
            holder.frame.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }
}
