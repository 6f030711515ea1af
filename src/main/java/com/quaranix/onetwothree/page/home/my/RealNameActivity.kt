/*
 * Sends the trimmed real name with real_name while a spinner is shown that the back key cannot
 * close. On code 200 the page closes. On a non-200 code or an error it stays open for another try.
 */
package com.quaranix.onetwothree.page.home.my

import android.widget.EditText
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Real-name entry: sends the name for review, then closes.
 */
class RealNameActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_real_name

    override fun initView() {
        findViewById<TextView>(R.id.submit_btn).click {
            val name = findViewById<EditText>(R.id.name_et).text.toString().trim()
            if (name.isEmpty()) {
                ToastUtil.showToast(this, "请输入真实姓名")
            } else {
                submit(name)
            }
        }
    }

    private fun submit(name: String) {
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().real_name(name)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // The server's msg is shown on success as well as on failure.
                    ToastUtil.showToast(this, it.msg)
                    if (it.code == 200) {
                        finish()
                    }
                }, {
                    // Errors skip onComplete, so the spinner is hidden here too.
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }
}
