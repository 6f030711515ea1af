/*
 * Centered, non-cancelable dialog with yes and cancel buttons, each forwarding an empty string to
 * the matching YesNoOnClickListener callback. Back press and outside touch are disabled, so
 * neither button closes the dialog by itself and closing it is up to the listener.
 */
package com.quaranix.onetwothree.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.listener.YesNoOnClickListener
import com.quaranix.onetwothree.utils.ScreenSizeUtils
import com.quaranix.onetwothree.utils.ext.click

class XiYiDialog(context: Context, yesOnClickListener: YesNoOnClickListener,titles:String) : Dialog(context, R.style.NormalDialogStyle) {

    private lateinit var title: TextView
    private lateinit var yes: TextView
    private lateinit var cancel: TextView
    init {
        val view = layoutInflater.inflate(R.layout.dialog_xieyi_start, null)
        yes = view.findViewById<TextView>(R.id.yes)
        cancel = view.findViewById<TextView>(R.id.cancel)
        title = view.findViewById<TextView>(R.id.title)
        yes.click {
            yesOnClickListener.onYesClick("",this)
        }
        cancel.click {
            yesOnClickListener.onNoClick("",this)
        }
        setContentView(view)
        setCanceledOnTouchOutside(false)

        setCancelable(false);
        // Minimum height is 23% of the screen height, e.g. 2000 px gives 460 px, while the window
        // itself wraps its content.
        val height = (ScreenSizeUtils.getInstance(view.context).screenHeight * 0.23f)
        view.minimumHeight = height.toInt()
        val window = this.window!!
        val windowParams: WindowManager.LayoutParams = window.attributes
        // Width is 90% of the screen width, e.g. 1080 px gives 972 px.
        windowParams.width = (ScreenSizeUtils.getInstance(view.context).screenWidth * 0.9f).toInt()
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        windowParams.gravity = Gravity.CENTER
        window.attributes = windowParams
    }


}
