/*
 * Asks for text in a bottom-anchored dialog and passes the trimmed, non-empty result to a
 * BtnClickListener. The base class supplies the layout through getContentView. onStart sizes the
 * window, and initView sets the title and wires the close and confirm buttons.
 */
package com.quaranix.onetwothree.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseDialog
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.click

/**
 * Bottom-anchored dialog that asks for text. Create it with the two-argument constructor, because
 * initView reads title and listener and only that constructor sets them.
 */
class SubMessageDialog() : BaseDialog() {


    private lateinit var listener: BtnClickListener
    private lateinit var title: String


    constructor(title: String, listener: BtnClickListener) : this() {
        this.title = title
        this.listener = listener
    }


    override fun getContentView(): Int {
        return R.layout.dialog_submsg
    }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.4f)
        // If the dialog is not attached to an activity, the metrics stay at zero, and the window
        // is then sized 0 by 0 pixels.
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        val params = window?.getAttributes()
        // 设置对话框布局位置
        params?.gravity = Gravity.BOTTOM
        // 设置对话框宽度为屏幕的90%
        params?.width = (dm.widthPixels * 0.9).toInt()
        // Height is 70% of the screen height, e.g. 2000 px gives 1400 px.
        params?.height = (dm.heightPixels * 0.7).toInt()
        window?.setAttributes(params)
    }

    override fun initView() {
        super.initView()

        var title_tv = requireView().findViewById<TextView>(R.id.title_tv)
        title_tv.text = title
        requireView().findViewById<ImageView>(R.id.delete_btn).click {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.ok_btn).click {
            var content_et = requireView().findViewById<EditText>(R.id.content_et)
            // Whitespace-only input counts as empty because it is trimmed before the check. In
            // that case the toast shows and the listener is not called.
            if (content_et.text.trim().toString().equals("")) {
                ToastUtil.showToast(context, "内容不能为空！")
                return@click
            }
            // The dialog stays open here. The listener gets the trimmed text and the dialog
            // itself, and decides when to dismiss it.
            listener.okBtn(content_et.text.trim().toString(), this)
        }
    }


    /**
     * 弹窗内部按钮的点击事件
     */
    interface BtnClickListener {
        fun okBtn(content: String, dialog: SubMessageDialog)
    }


}
