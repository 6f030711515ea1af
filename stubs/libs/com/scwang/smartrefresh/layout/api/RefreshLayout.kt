// Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface: the handle a refresh listener
// receives, used by the app only to stop the spinner after a delay.
package com.scwang.smartrefresh.layout.api

interface RefreshLayout {
    fun finishRefresh(delayed: Int): RefreshLayout
}
