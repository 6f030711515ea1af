/*
 * Shows a short toast through the application context, and silently does nothing for a null
 * context or a null or empty message.
 */
package com.quaranix.onetwothree.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    @JvmStatic
    fun showToast(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
