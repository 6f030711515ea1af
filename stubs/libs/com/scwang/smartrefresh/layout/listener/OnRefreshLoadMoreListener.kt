// Stand-in for SmartRefreshLayout 1.x's OnRefreshLoadMoreListener: a refresh listener that also
// has a load-more callback (never called here, since every caller disables load-more).
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

interface OnRefreshLoadMoreListener : OnRefreshListener {
    fun onLoadMore(refreshLayout: RefreshLayout)
}
