/*
 * Centered confirm dialog whose title, message and confirm-button text can each be overridden. The
 * layout's own text is kept for any value passed as null or empty. onStart makes the dialog
 * non-cancelable and sizes it, and initView applies the texts and wires the buttons. Cancel
 * dismisses the dialog, while confirm hands it to the listener without closing it.
 */
package com.quaranix.onetwothree.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseDialog
import com.quaranix.onetwothree.utils.ext.click

class TuiChuDialog() : BaseDialog() {

    private lateinit var listener: BtnClickListener
    private lateinit var title: String
    private lateinit var content: String
    private lateinit var ok_title: String
    constructor( listener: BtnClickListener , title: String?, content: String?, ok_title: String?) : this() {
        this.listener = listener
        // Null becomes an empty string, so initView's empty checks treat it the same as an
        // explicit empty value and leave the layout default in place.
        this.title = title?:""
        this.content = content?:""
        this.ok_title = ok_title?:""
    }


    override fun getContentView(): Int {
        return R.layout.dialog_tuichu
    }

    override fun onStart() {
        super.onStart()
        // This is set on every start, so back press and outside touch do not close the dialog.
        // Closing is left to the cancel button or the listener.
        isCancelable = false
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.4f)
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        val params = window?.getAttributes()
        // 设置对话框布局位置
        params?.gravity = Gravity.CENTER
        // 设置对话框宽度为屏幕的77%
        params?.width = (dm.widthPixels * 0.77).toInt()
        // Height follows the content. For example, a 1080 px wide screen gives an 831 px wide
        // window, as tall as the texts need.
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.setAttributes(params)
    }

    override fun initView() {
        super.initView()
        if(!title.equals("")){
            requireView().findViewById<TextView>(R.id.title_tv).text = title
        }
        if(!content.equals("")){
            requireView().findViewById<TextView>(R.id.content_tv).text = content
        }
        if(!ok_title.equals("")){
            requireView().findViewById<TextView>(R.id.ok_btn).text = ok_title
        }
        requireView().findViewById<TextView>(R.id.cancel_btn).click {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.ok_btn).click {
            listener.okBtn( this)
        }
    }




    /**
     * 弹窗内部按钮的点击事件
     */
    interface BtnClickListener {
        fun okBtn( dialog: TuiChuDialog)
    }



}
