/*
 * The "About us" screen, which only sets its title bar text; the rest comes from the layout.
 */
package com.quaranix.onetwothree.page.home.my

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.view.MyTitleBar

/**
 * 关于我们: the title and the app's name.
 */
class AboutUsActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_about_us

    override fun initView() {
        findViewById<MyTitleBar>(R.id.myTitleBar).setTitle("关于我们")
    }
}
