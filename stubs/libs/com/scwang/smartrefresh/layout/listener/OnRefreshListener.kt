// Stand-in for SmartRefreshLayout 1.x's refresh listeners.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}

interface OnRefreshLoadMoreListener : OnRefreshListener {
    fun onLoadMore(refreshLayout: RefreshLayout)
}
