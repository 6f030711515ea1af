package com.quaranix.onetwothree.utils.ext

import android.content.Intent
import android.view.View

import com.quaranix.onetwothree.page.login.LoginActivity
import com.quaranix.onetwothree.store.PreferenceUtil

/**
 * Runs block on a tap.
 */
fun <T : View> T.click(block: (T) -> Unit) {
    setOnClickListener { block(this) }
}

/**
 * Runs block on a tap when logged in; without a token the tap opens the login page instead.
 * Taps closer than time ms to the last one are ignored.
 */
fun <T : View> T.clickLogin(time: Long = 500, block: (T) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (last == 0L || now - last >= time) {
            last = now
            if (PreferenceUtil.loadToken() == "") {
                context.startActivity(Intent(context, LoginActivity::class.java))
            } else {
                block(this)
            }
        }
    }
}
