// Stand-in for ConvenientBanner 2.x's Holder: a RecyclerView view holder for one banner page,
// set up by initView and filled by updateUI.
package com.bigkoo.convenientbanner.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Holder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    init {
        @Suppress("LeakingThis")
        initView(itemView)
    }

    /** Called from the constructor, before a subclass's own properties are set. */
    abstract fun initView(itemView: View)

    abstract fun updateUI(data: T)
}
