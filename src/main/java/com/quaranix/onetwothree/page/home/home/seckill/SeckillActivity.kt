/*
 * Flash-sale screen that places SeckillFragment in its container.
 */
package com.quaranix.onetwothree.page.home.home.seckill

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.page.home.message.SeckillFragment

/**
 * The flash-sale page: hosts SeckillFragment.
 */
class SeckillActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_seckill

    override fun initView() {
        // After the activity is recreated, the FragmentManager restores the fragment itself. The
        // check stops a second copy from being added on top.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, SeckillFragment()).commit()
        }
    }
}
