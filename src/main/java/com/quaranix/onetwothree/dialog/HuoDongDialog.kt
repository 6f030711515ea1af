/*
 * A plain dialog that shows the event rules layout, with a close button that dismisses it.
 */
package com.quaranix.onetwothree.dialog

import android.app.Dialog
import android.content.Context

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.utils.ext.click

/**
 * The event's rules.
 */
class HuoDongDialog(context: Context) : Dialog(context, R.style.NormalDialogStyle) {
    init {
        setContentView(R.layout.dialog_huodong)
        findViewById<android.view.View>(R.id.close_btn).click { dismiss() }
    }
}
