// Stand-in for SmartRefreshLayout 1.x's layout: wraps one child and hands the pull gesture to
// androidx SwipeRefreshLayout, whose refresh callback is passed on to the app's listener.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
// Aliased: inside a SwipeRefreshLayout subclass the plain name means SwipeRefreshLayout.OnRefreshListener.
import com.scwang.smartrefresh.layout.listener.OnRefreshListener as SmartOnRefreshListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs), RefreshLayout {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val stopRefreshing = Runnable { isRefreshing = false }
    private var refreshListener: SmartOnRefreshListener? = null
    private var enableLoadMore = true

    init {
        super.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { refreshListener?.onRefresh(this) })
    }

    fun setOnRefreshListener(listener: SmartOnRefreshListener): RefreshLayout {
        refreshListener = listener
        return this
    }

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener): RefreshLayout {
        refreshListener = listener
        return this
    }

    /** Only kept: this stand-in has no load-more gesture, so onLoadMore is never called. */
    fun setEnableLoadMore(enabled: Boolean): RefreshLayout {
        enableLoadMore = enabled
        return this
    }

    fun finishRefresh(): RefreshLayout {
        mainHandler.removeCallbacks(stopRefreshing)
        isRefreshing = false
        return this
    }

    override fun finishRefresh(delayed: Int): RefreshLayout {
        mainHandler.removeCallbacks(stopRefreshing)
        mainHandler.postDelayed(stopRefreshing, delayed.toLong())
        return this
    }

    /** Nothing to stop: load-more never starts in this stand-in. */
    fun finishLoadMore(): RefreshLayout = this
}
