// Stand-in for the aboomy Banner's OnPageItemClickListener: a tap on a banner page.
package com.to.aboomy.banner

import android.view.View

interface OnPageItemClickListener {
    fun onPageItemClick(view: View, position: Int)
}
