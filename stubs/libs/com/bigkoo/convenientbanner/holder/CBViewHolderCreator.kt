// Stand-in for ConvenientBanner 2.x's CBViewHolderCreator: names the page layout and wraps each
// inflated page in a Holder.
package com.bigkoo.convenientbanner.holder

import android.view.View

interface CBViewHolderCreator {
    fun createHolder(itemView: View): Holder<*>

    fun getLayoutId(): Int
}
