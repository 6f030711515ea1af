/*
 * The points screen, which only sets its title; the list comes from the shared plain layout.
 */
package com.quaranix.onetwothree.page.home.my

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.view.MyTitleBar

/**
 * 我的积分: the title and an empty list.
 */
class JiFenActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_plain

    override fun initView() {
        findViewById<MyTitleBar>(R.id.myTitleBar).setTitle("我的积分")
    }
}
