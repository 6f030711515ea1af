// Stand-in for the aboomy Banner's HolderCreator: makes the view of one page from its item.
package com.to.aboomy.banner

import android.content.Context
import android.view.View

interface HolderCreator {
    fun createView(context: Context, index: Int, o: Any?): View
}
