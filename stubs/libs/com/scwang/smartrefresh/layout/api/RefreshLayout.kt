// Stand-in for SmartRefreshLayout 1.x's RefreshLayout.
package com.scwang.smartrefresh.layout.api

interface RefreshLayout {
    fun finishRefresh(delayed: Int): RefreshLayout
}
