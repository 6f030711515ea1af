/*
 * Reads a new nickname and sends it with edit_personal. On code 200 it closes; otherwise it shows
 * the server's message. The loading spinner stays up until the request ends, and the back key
 * cannot close it.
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
 * Changes the nickname (edit_personal type "1"), then closes.
 */
class ChengeNameActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_chenge_name

    override fun initView() {
        findViewById<TextView>(R.id.save_btn).click {
            val name = findViewById<EditText>(R.id.name_et).text.toString().trim()
            // The name is trimmed first, so input made only of spaces counts as empty and is never
            // sent.
            if (name.isEmpty()) {
                ToastUtil.showToast(this, "昵称不能为空")
            } else {
                save(name)
            }
        }
    }

    private fun save(name: String) {
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().edit_personal(name, HashMap(), "1")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        finish()
                    } else {
                        // Failure leaves the page open for another try. The spinner is hidden by
                        // the completion callback, which runs after this one.
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    // RxJava calls either onError or onComplete, never both, so the spinner must
                    // also be hidden on this path.
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }
}
