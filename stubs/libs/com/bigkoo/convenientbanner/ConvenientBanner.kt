// Stand-in for ConvenientBanner 2.x: snapped pages with a row of indicator images at the bottom centre.
package com.bigkoo.convenientbanner

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener
import stubsupport.SnapBanner

/**
 * Unlike the library's ConvenientBanner, this has no startTurning, stopTurning or setCanLoop and
 * no item click listener, so pages change only by a swipe or setCurrentItem.
 */
class ConvenientBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SnapBanner(context, attrs) {

    private var creator: CBViewHolderCreator? = null
    private var indicatorIds = IntArray(0)
    private var listener: OnPageChangeListener? = null
    private val indicatorRow = LinearLayout(context)

    init {
        addView(indicatorRow, bottomCentre(8))
    }

    fun setPages(creator: CBViewHolderCreator, datas: List<Any?>) = apply {
        this.creator = creator
        showPages(datas)
        updateIndicator()
    }

    /** [page_indicatorId] holds the drawable for an unselected page, then for the selected one. */
    fun setPageIndicator(page_indicatorId: IntArray) = apply {
        indicatorIds = page_indicatorId
        updateIndicator()
    }

    fun setOnPageChangeListener(listener: OnPageChangeListener) = apply { this.listener = listener }

    /** onPageSelected is not called for this move. */
    fun setCurrentItem(position: Int, smoothScroll: Boolean) {
        if (position !in items.indices) return
        current = position
        updateIndicator()
        if (smoothScroll) pager.smoothScrollToPosition(position) else pages.scrollToPositionWithOffset(position, 0)
    }

    private fun updateIndicator() {
        val count = if (indicatorIds.size < 2) 0 else items.size
        while (indicatorRow.childCount > count) indicatorRow.removeViewAt(indicatorRow.childCount - 1)
        while (indicatorRow.childCount < count) {
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(dp(4), 0, dp(4), 0)
            indicatorRow.addView(ImageView(context), params)
        }
        for (i in 0 until count) {
            (indicatorRow.getChildAt(i) as ImageView).setImageResource(indicatorIds[if (i == current) 1 else 0])
        }
    }

    override fun createPage(parent: ViewGroup): RecyclerView.ViewHolder {
        val creator = checkNotNull(creator)
        val itemView = LayoutInflater.from(parent.context).inflate(creator.getLayoutId(), parent, false)
        itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        return creator.createHolder(itemView)
    }

    override fun bindPage(holder: RecyclerView.ViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        (holder as Holder<Any?>).updateUI(items[position])
    }

    override fun onPageSettled(page: Int) {
        updateIndicator()
        listener?.onPageSelected(page)
    }

    override fun onPagerScrollStateChanged(newState: Int) {
        listener?.onScrollStateChanged(pager, newState)
    }

    override fun onPagerScrolled(dx: Int, dy: Int) {
        listener?.onScrolled(pager, dx, dy)
    }
}
