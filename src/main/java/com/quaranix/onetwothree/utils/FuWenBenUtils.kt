package com.quaranix.onetwothree.utils

import android.webkit.WebView

object FuWenBenUtils {
    /**
     * Shows rich text (HTML) in webView, images fitted to its width.
     */
    @JvmStatic
    fun setHtml(webView: WebView, html: String?) {
        val page = "<html><head><meta name=\"viewport\" content=\"width=device-width\">" +
                "<style>img{max-width:100%;height:auto}</style></head><body>${html ?: ""}</body></html>"
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
    }
}
