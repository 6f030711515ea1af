// Stand-in for ConvenientBanner 2.x's page holder and holder creator.
package com.bigkoo.convenientbanner.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Holder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        @Suppress("LeakingThis")
        initView(itemView)
    }

    abstract fun initView(itemView: View)

    abstract fun updateUI(data: T)
}

interface CBViewHolderCreator {
    fun createHolder(itemView: View): Holder<*>

    fun getLayoutId(): Int
}
