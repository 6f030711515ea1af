package com.quaranix.onetwothree.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.quaranix.onetwothree.R

object EmptyViewUtils {
    /**
     * The "no data" view that lists show when empty.
     */
    @JvmStatic
    fun getEmptyView(context: Context): View = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
}
