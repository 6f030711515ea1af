/*
 * Shows four order tabs as TextViews and highlights the one given by the position extra, which
 * defaults to 0. Clicking a tab moves the highlight to it.
 */
package com.quaranix.onetwothree.page.order

import android.widget.TextView

import androidx.core.content.ContextCompat

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.utils.ext.click

/**
 * My orders, on the tab given by the "position" extra: 0 全部订单, 1 待付款, 2 待发货, 3 待收货.
 */
class MyOrderActivity : BaseActivity() {

    /**
     * The tabs are looked up lazily because findViewById only works after setContentView. The list
     * order gives each tab its index.
     */
    private val tabs by lazy {
        listOf(R.id.tab_all, R.id.tab_pay, R.id.tab_send, R.id.tab_take).map { findViewById<TextView>(it) }
    }

    override fun getContentView(): Int = R.layout.activity_my_order

    override fun initView() {
        tabs.forEachIndexed { index, tab -> tab.click { selectTab(index) } }
        // A position outside 0 to 3 leaves every tab unselected and grey.
        selectTab(intent.getIntExtra("position", 0))
    }

    private fun selectTab(position: Int) {
        tabs.forEachIndexed { index, tab ->
            tab.isSelected = index == position
            tab.setTextColor(ContextCompat.getColor(this, if (tab.isSelected) R.color.blue_0b else R.color.gray_66))
        }
    }
}
