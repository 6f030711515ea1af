/*
 * Shows a title together with either a web page or HTML text, passed as extras by openResult. The
 * agree button sets RESULT_OK and closes. Any other way out, such as the back key, leaves
 * Activity's default RESULT_CANCELED.
 */
package com.quaranix.onetwothree.page.home.message

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.utils.FuWenBenUtils
import com.quaranix.onetwothree.utils.ext.click
import com.quaranix.onetwothree.view.MyTitleBar

/**
 * Shows a page (url) or HTML text (content) under a title; 同意 returns RESULT_OK to the opener.
 */
class XiTongTZH5Activity : BaseActivity() {

    override fun getContentView(): Int = R.layout.activity_xitong_h5

    override fun initView() {
        findViewById<MyTitleBar>(R.id.myTitleBar).setTitle(intent.getStringExtra("title") ?: "")
        val web = findViewById<WebView>(R.id.web_view)
        val url = intent.getStringExtra("url")
        // The page at url wins whenever one is given. Only a null or empty url falls back to the
        // content HTML.
        if (url.isNullOrEmpty()) {
            FuWenBenUtils.setHtml(web, intent.getStringExtra("content"))
        } else {
            web.loadUrl(url)
        }
        findViewById<TextView>(R.id.agree_btn).click {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun openResult(activity: Activity, title: String, url: String?, content: String?, requestCode: Int) {
            val intent = Intent(activity, XiTongTZH5Activity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("content", content)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
