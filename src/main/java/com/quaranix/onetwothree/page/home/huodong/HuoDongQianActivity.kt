/*
 * Event landing screen with two View-taking click handlers: one shows HuoDongDialog over this
 * activity, the other opens YuYueActivity.
 */
package com.quaranix.onetwothree.page.home.huodong

import android.view.View
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.dialog.HuoDongDialog
import org.jetbrains.anko.startActivity

class HuoDongQianActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_huo_dong_qian
    }

    override fun initView() {

    }

    fun dialog_bt(view: View) {
        HuoDongDialog(this).show()
    }

    fun starta(view: View) {
        startActivity<YuYueActivity>()
    }
}
