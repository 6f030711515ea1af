/*
 * Inflates layout_my_title_bar into itself and fills its texts from the MyTitleBar styleable at
 * construction; setTitle can change the title later.
 */
package com.quaranix.onetwothree.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaranix.onetwothree.R

/**
 * A page's title bar: back, the title (bar_title) and a right text (bar_right_title, child rightTitle).
 */
class MyTitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_my_title_bar, this, true)
        val a = context.obtainStyledAttributes(attrs, R.styleable.MyTitleBar)
        setTitle(a.getString(R.styleable.MyTitleBar_bar_title) ?: "")
        findViewById<TextView>(R.id.rightTitle).text = a.getString(R.styleable.MyTitleBar_bar_right_title) ?: ""
        // recycle gives the typed array back, so it must come after both reads.
        a.recycle()
        // The back tap finishes the page only when context is itself an Activity; with a wrapped
        // context the tap does nothing.
        findViewById<TextView>(R.id.leftBack).setOnClickListener { (context as? Activity)?.finish() }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.titleTv).text = title
    }
}
