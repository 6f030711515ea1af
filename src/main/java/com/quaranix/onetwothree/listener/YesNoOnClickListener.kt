/*
 * Callback pair for the cancel and confirm choices, each given a string and the Dialog.
 */
package com.quaranix.onetwothree.listener

import android.app.Dialog

interface YesNoOnClickListener {

    /**
     * 取消
     */
    fun onNoClick(dh: String, dialog: Dialog);
    /**
     * 确定
     */
    fun onYesClick(dh: String, dialog: Dialog);

}
