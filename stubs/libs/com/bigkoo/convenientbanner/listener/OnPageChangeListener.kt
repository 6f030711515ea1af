// Stand-in for ConvenientBanner 2.x's OnPageChangeListener.
package com.bigkoo.convenientbanner.listener

import androidx.recyclerview.widget.RecyclerView

interface OnPageChangeListener {
    fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)

    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)

    fun onPageSelected(index: Int)
}
