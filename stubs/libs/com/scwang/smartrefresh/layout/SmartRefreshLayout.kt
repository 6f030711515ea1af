// Stand-in for SmartRefreshLayout 1.x: a SwipeRefreshLayout; there is no load-more gesture.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener as SmartOnRefreshListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs), RefreshLayout {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val stopRefreshing = Runnable { isRefreshing = false }
    private var refreshListener: SmartOnRefreshListener? = null

    // Calls the listener as a pull is released past the trigger, not at the end of the spinner's animation.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val was = isRefreshing
        return super.dispatchTouchEvent(ev).also { if (!was && isRefreshing) refreshListener?.onRefresh(this) }
    }

    fun setOnRefreshListener(listener: SmartOnRefreshListener) = apply { refreshListener = listener }

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener) = apply { refreshListener = listener }

    fun setEnableLoadMore(@Suppress("UNUSED_PARAMETER") enabled: Boolean) = this

    fun finishLoadMore() = this

    fun finishRefresh() = apply {
        mainHandler.removeCallbacks(stopRefreshing)
        isRefreshing = false
    }

    override fun finishRefresh(delayed: Int) = apply {
        mainHandler.removeCallbacks(stopRefreshing)
        mainHandler.postDelayed(stopRefreshing, delayed.toLong())
    }
}
