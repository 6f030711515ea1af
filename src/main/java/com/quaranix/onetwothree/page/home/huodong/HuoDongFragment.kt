/*
 * Home-tab fragment whose buttons open event screens. The reservation button compares the current
 * time with a fixed end timestamp and either shows an ended-event toast or opens
 * HuoDongQianActivity. The seckill button opens SeckillActivity.
 */
package com.quaranix.onetwothree.page.home.huodong

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.page.home.home.seckill.SeckillActivity
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.clickLogin
import kotlinx.android.synthetic.main.fragment_huo_dong.view.*
import org.jetbrains.anko.startActivity
import java.text.SimpleDateFormat
import java.util.Locale
import unnamed.BaseFragment

class HuoDongFragment : BaseFragment() {
    override fun getContentView(): Int {
        return R.layout.fragment_huo_dong
    }

    override fun initView() {
        super.initView()
        view!!.yuyue_btn.clickLogin {
            // The timestamp is parsed on every click in the device's default time zone, so the
            // cutoff moment shifts with the user's zone setting.
            val formatte = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val time =
                formatte.parse("2021-09-08 00:00:00")
            val longTimes = time.time
            val currentTimeMillis = System.currentTimeMillis()
            // The event is over once its end date has passed
            if (currentTimeMillis > longTimes) {
                ToastUtil.showToast(context, "活动已结束")
            } else {
                context!!.startActivity<HuoDongQianActivity>()
            }
        }
        view!!.pingtuan_btn.clickLogin {

        }
        view!!.miaosha_btn.clickLogin {
            context!!.startActivity<SeckillActivity>()

        }
    }
}
