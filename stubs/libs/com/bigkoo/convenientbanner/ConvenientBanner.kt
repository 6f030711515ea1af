// Stand-in for ConvenientBanner 2.x's banner view: a horizontal RecyclerView of full-width pages
// snapped by PagerSnapHelper, with a row of indicator images at the bottom centre.
// No looping and no automatic turning.
package com.bigkoo.convenientbanner

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener

class ConvenientBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    private val recyclerView = RecyclerView(context)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private val adapter = PageAdapter()
    private val indicatorRow = LinearLayout(context)
    private var indicatorIds: IntArray? = null
    private var listener: OnPageChangeListener? = null
    private var current = 0

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                listener?.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val page = snapHelper.findSnapView(layoutManager)?.let { layoutManager.getPosition(it) } ?: return
                if (page != current) {
                    current = page
                    updateIndicator()
                    listener?.onPageSelected(page)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                listener?.onScrolled(recyclerView, dx, dy)
            }
        })
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        indicatorRow.orientation = LinearLayout.HORIZONTAL
        addView(indicatorRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_BOTTOM)
            addRule(CENTER_HORIZONTAL)
            bottomMargin = dp(8)
        })
    }

    /** Replaces the pages and goes back to page 0. */
    fun setPages(creator: CBViewHolderCreator, datas: List<Any?>): ConvenientBanner {
        adapter.creator = creator
        adapter.datas = datas
        adapter.notifyDataSetChanged()
        current = 0
        layoutManager.scrollToPositionWithOffset(0, 0)
        updateIndicator()
        return this
    }

    /** [page_indicatorId] holds the drawable for an unselected page, then for the selected one. */
    fun setPageIndicator(page_indicatorId: IntArray): ConvenientBanner {
        indicatorIds = page_indicatorId
        updateIndicator()
        return this
    }

    fun setOnPageChangeListener(listener: OnPageChangeListener): ConvenientBanner {
        this.listener = listener
        return this
    }

    /** Moves to [position] and its indicator; onPageSelected is not called for it. */
    fun setCurrentItem(position: Int, smoothScroll: Boolean) {
        if (position !in adapter.datas.indices) return
        current = position
        updateIndicator()
        if (smoothScroll) recyclerView.smoothScrollToPosition(position)
        else layoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun updateIndicator() {
        val ids = indicatorIds
        val count = if (ids == null || ids.size < 2) 0 else adapter.datas.size
        while (indicatorRow.childCount > count) indicatorRow.removeViewAt(indicatorRow.childCount - 1)
        while (indicatorRow.childCount < count) {
            val dot = ImageView(context)
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(dp(4), 0, dp(4), 0)
            indicatorRow.addView(dot, params)
        }
        if (ids == null || count == 0) return
        for (i in 0 until count) {
            (indicatorRow.getChildAt(i) as ImageView).setImageResource(if (i == current) ids[1] else ids[0])
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private class PageAdapter : RecyclerView.Adapter<Holder<*>>() {
        var creator: CBViewHolderCreator? = null
        var datas: List<Any?> = emptyList()

        override fun getItemCount(): Int = if (creator == null) 0 else datas.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<*> {
            val creator = checkNotNull(creator)
            val itemView = LayoutInflater.from(parent.context).inflate(creator.getLayoutId(), parent, false)
            itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            return creator.createHolder(itemView)
        }

        override fun onBindViewHolder(holder: Holder<*>, position: Int) {
            @Suppress("UNCHECKED_CAST")
            (holder as Holder<Any?>).updateUI(datas[position])
        }
    }
}
