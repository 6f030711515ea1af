/*
 * Robolectric tests of the login gate and of token checks against the fake server. A share tap on
 * the main screen while logged out opens LoginActivity. There, an empty phone number only toasts,
 * and a valid number logs in and stores a uid and token that match the server's records. After
 * that, the same share tap opens the share dialog, and an API call made with no token gets code
 * 401.
 */
package com.quaranix.onetwothree

import android.view.View
import android.widget.EditText

import com.quaranix.onetwothree.dialog.ShareDialog
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.MainActivity
import com.quaranix.onetwothree.page.login.LoginActivity
import com.quaranix.onetwothree.store.PreferenceUtil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {

    @Test
    fun loginGateOpensLoginThenRunsTheBlock() {
        val main = launch(MainActivity::class.java)
        val share = main.findViewById<View>(R.id.share_btn)
        share.performClick()
        val login = follow(main, LoginActivity::class.java)

        login.findViewById<View>(R.id.login_btn).performClick()
        assertEquals("请输入手机号", toast())
        idle()
        // Idling first lets any queued request run, so an empty token table shows that no login
        // request reached the server.
        assertTrue(server.tokens.isEmpty())

        login.findViewById<EditText>(R.id.phone_et).setText("13900000009")
        login.findViewById<View>(R.id.login_btn).performClick()
        waitFor("login") { login.isFinishing }
        val user = server.userByTel("13900000009")
        assertEquals(user.uid.toString(), PreferenceUtil.loadUid())
        // The stored token must map to the logged-in uid in the server's token table, so it is the
        // token the server issued and not just any saved value.
        assertEquals(user.uid, server.tokens[PreferenceUtil.loadToken()])

        Thread.sleep(600)
        share.performClick()
        waitFor("share card") { ShadowDialog.getLatestDialog() is ShareDialog }
    }

    @Test
    fun callWithoutTokenIsRefused() {
        val answer = APIServer.api().personal().blockingFirst()
        assertEquals(401, answer.code)
    }
}
