/*
 * Launch screen that goes straight to MainActivity after a one-second delay when the stored
 * "isYueDu" flag is true, and otherwise shows an agreement dialog first. Accepting opens the
 * privacy-agreement page for a result with request code 123, fetching the agreement and other base
 * settings from the server first when none is stored. Declining asks for confirmation before
 * closing. A RESULT_OK return for code 123 stores the flag, so later launches skip the dialog, and
 * moves on to MainActivity.
 */
package com.quaranix.onetwothree.page

import android.app.Activity
import android.app.Dialog
import android.content.Intent

import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.dialog.TuiChuDialog
import com.quaranix.onetwothree.dialog.XiYiDialog
import com.quaranix.onetwothree.listener.YesNoOnClickListener
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.home.message.XiTongTZH5Activity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Timer

import kotlin.concurrent.timerTask

class FlashActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_flash
    }

    /**
     * Assigned only in the dialog branch of initView; onActivityResult dismisses it, relying on a
     * code-123 result coming only from that branch.
     */
    lateinit var dialog: XiYiDialog

    override fun initView() {
        if (SPUtils.getInstance().getBoolean("isYueDu")) {
            // The task runs on the Timer's own background thread once 1000 ms have passed.
            Timer().schedule(timerTask {
                val i = Intent(this@FlashActivity, MainActivity::class.java)
                startActivity(i)
                finish()
            }, 1000)
        } else {
            dialog = XiYiDialog(this, object : YesNoOnClickListener {
                override fun onYesClick(dh: String, dialog: Dialog) {
                    // An empty stored privacy-agreement value leads to a network fetch; otherwise
                    // the cached value is opened directly.
                    if (SPUtils.getInstance().getString(SpConfig.YSXIEYI).equals("")) {
                        getXieYI()
                    } else {
                        XiTongTZH5Activity.openResult(
                            this@FlashActivity,
                            "用户隐私协议",
                            null,
                            SPUtils.getInstance().getString(SpConfig.YSXIEYI),
                            123
                        )
                    }
                }

                override fun onNoClick(dh: String, dialog: Dialog) {
                    // Only the confirm callback is handled; finishing here never sets the flag, so
                    // the dialog returns on the next launch.
                    TuiChuDialog(
                        object : TuiChuDialog.BtnClickListener {
                            override fun okBtn(dialog: TuiChuDialog) {
                                finish()
                                dialog.dismiss()
                            }
                        }, "温馨提示", "不同意将无法使用保税直购APP，是否确认关闭？", null
                    ).show(supportFragmentManager, "")
                }
            }, "")
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other outcome leaves the agreement dialog showing, so the user can choose again.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            SPUtils.getInstance().put("isYueDu", true)
            dialog.dismiss()
            val i = Intent(this@FlashActivity, MainActivity::class.java)
            startActivity(i)
            finish()
        }
    }

    /**
     * Requests base_info on the io scheduler and handles the reply on the main thread, tracked by
     * compositeDisposable for disposal. A non-200 code or an error does nothing and leaves the
     * dialog up.
     */
    fun getXieYI() {
        compositeDisposable.add(
            APIServer.api().base_info().observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                Schedulers.io()
            ).subscribe({
                if (it.code == 200) {
                    SPUtils.getInstance().put(SpConfig.KEFUPHONE, it.data.platform_tel)
                    SPUtils.getInstance().put(SpConfig.KEFUWEIXIN, it.data.platform_wx)
                    SPUtils.getInstance().put(SpConfig.ZHUCHEXIEYI, it.data.login_agreement)
                    SPUtils.getInstance().put(SpConfig.SHOUHUOXIEYI, it.data.take_agreement)
                    // This is the key initView checks, so after one successful fetch later accepts
                    // skip the network call.
                    SPUtils.getInstance().put(SpConfig.YSXIEYI, it.data.secret_agreement)
                    SPUtils.getInstance().put(SpConfig.FUWUXIEYI, it.data.service_agreement)
                    SPUtils.getInstance().put(SpConfig.TUIHUOXIEYI, it.data.refund_agreement)
                    SPUtils.getInstance().put(SpConfig.ZHIFUXIEYI, it.data.pay_agreement)
                    SPUtils.getInstance().put(SpConfig.SHOUHUOXIEYI2, it.data.receiving_agreement)
                    SPUtils.getInstance().put(SpConfig.SHAREURL, it.data.share_url)

                    XiTongTZH5Activity.openResult(
                        this@FlashActivity,
                        "用户隐私协议",
                        null,
                        SPUtils.getInstance().getString(SpConfig.YSXIEYI),
                        123
                    )
                }
            }, {

            }, {})
        )
    }
}
