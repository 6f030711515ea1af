/*
 * Shows download progress in a dialog that the back key and outside touches cannot close.
 * updateProgress stores the byte counts and redraws them. If it is called before the view exists,
 * the values are kept, and initView shows them once the view is ready.
 */
package com.quaranix.onetwothree.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseDialog

/**
 * The download's progress; only the caller closes it.
 */
class DownLoadsDialog : BaseDialog() {

    private var total = 0L
    private var current = 0L

    override fun getContentView(): Int = R.layout.dialog_downloads

    override fun onStart() {
        super.onStart()
        // Setting isCancelable here, on the fragment, covers both the back key and outside
        // touches.
        isCancelable = false
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun initView() {
        super.initView()
        showProgress()
    }

    /**
     * Bytes received of total (total -1 when the size is unknown).
     */
    fun updateProgress(total: Long, current: Long) {
        this.total = total
        this.current = current
        showProgress()
    }

    private fun showProgress() {
        val root = view ?: return
        // For example, total 2,000,000 and current 500,000 give 50. An unknown (-1) or zero total
        // shows 0% and avoids dividing by zero.
        val percent = if (total > 0) (current * 100 / total).toInt() else 0
        root.findViewById<ProgressBar>(R.id.progress).progress = percent
        root.findViewById<TextView>(R.id.progress_tv).text = "$percent%"
    }
}
