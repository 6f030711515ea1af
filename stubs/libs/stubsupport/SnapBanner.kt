// Base of the two banner stand-ins: a horizontal RecyclerView of full-size pages snapped by
// PagerSnapHelper, reporting the page a swipe settles on. No looping, no automatic turning.
package stubsupport

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

abstract class SnapBanner(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    protected var items: List<Any?> = emptyList()
    protected var current = 0
    protected val pages = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    protected val pager = RecyclerView(context)
    protected val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = pageCount()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createPage(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindPage(holder, position)
    }

    init {
        val snapHelper = PagerSnapHelper()
        pager.layoutManager = pages
        pager.adapter = adapter
        snapHelper.attachToRecyclerView(pager)
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                onPagerScrollStateChanged(newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val page = snapHelper.findSnapView(pages)?.let { pages.getPosition(it) } ?: return
                if (page != current) {
                    current = page
                    onPageSettled(page)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = onPagerScrolled(dx, dy)
        })
        addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    protected open fun pageCount() = items.size

    protected abstract fun createPage(parent: ViewGroup): RecyclerView.ViewHolder

    protected abstract fun bindPage(holder: RecyclerView.ViewHolder, position: Int)

    protected abstract fun onPageSettled(page: Int)

    protected open fun onPagerScrollStateChanged(newState: Int) {}

    protected open fun onPagerScrolled(dx: Int, dy: Int) {}

    protected fun showPages(items: List<Any?>) {
        this.items = items
        current = 0
        adapter.notifyDataSetChanged()
        pages.scrollToPositionWithOffset(0, 0)
    }

    protected fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    protected fun bottomCentre(marginDp: Int): LayoutParams {
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(CENTER_HORIZONTAL)
        params.bottomMargin = dp(marginDp)
        return params
    }
}
