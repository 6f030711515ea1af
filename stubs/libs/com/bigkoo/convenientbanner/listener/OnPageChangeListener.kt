// Stand-in for ConvenientBanner 2.x's OnPageChangeListener: the pages' RecyclerView scroll
// callbacks plus the page the user settled on.
package com.bigkoo.convenientbanner.listener

import androidx.recyclerview.widget.RecyclerView

interface OnPageChangeListener {
    fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)

    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)

    fun onPageSelected(index: Int)
}
