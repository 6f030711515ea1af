/*
 * Signs in with the trimmed phone number. It blocks the page with a spinner the back key cannot
 * close, and waits for the login response. On success it saves the token and uid through
 * PreferenceUtil and closes. Every later request made through APIServer then carries that token.
 */
package com.quaranix.onetwothree.page.login

import android.widget.EditText
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.store.PreferenceUtil
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Signs in by phone number through the server; stores the token and uid, then closes.
 */
class LoginActivity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_login

    override fun initView() {
        findViewById<TextView>(R.id.login_btn).click {
            val tel = findViewById<EditText>(R.id.phone_et).text.toString().trim()
            // Only emptiness is checked here; the format of the number is left to the server.
            if (tel.isEmpty()) {
                ToastUtil.showToast(this, "请输入手机号")
            } else {
                login(tel)
            }
        }
    }

    private fun login(tel: String) {
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().login(tel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val data = it.data
                    // Both checks are needed, because a 200 with no data has no token to store.
                    // That case is treated as a failure and shows msg.
                    if (it.code == 200 && data != null) {
                        // The token is saved before finish(), so the page that resumes next
                        // already sends it as a header.
                        PreferenceUtil.saveToken(data.token)
                        PreferenceUtil.saveUid(data.user.uid)
                        finish()
                    } else {
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    // This path ends the stream without onComplete, so the spinner is hidden here
                    // as well.
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }
}
