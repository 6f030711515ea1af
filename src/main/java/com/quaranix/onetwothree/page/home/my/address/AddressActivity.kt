/*
 * The delivery-address screen, which only sets its title; the list comes from the shared plain
 * layout.
 */
package com.quaranix.onetwothree.page.home.my.address

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.view.MyTitleBar

/**
 * 收货地址: the title and an empty list.
 */
class AddressActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_plain

    override fun initView() {
        findViewById<MyTitleBar>(R.id.myTitleBar).setTitle("收货地址")
    }
}
