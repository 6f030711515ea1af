/*
 * Shows a full-screen dialog, pinned to the bottom, with the user's avatar, nickname and a QR code
 * built from the stored share URL followed by the saved uid. All setup happens in init in a fixed
 * order. First the views are bound from the inflated layout and filled, then the two buttons are
 * wired, and only then is the view set as content and the window sized. The confirm button
 * captures the card layout as a bitmap, stores it through MediaStore and sends its URI to a share
 * chooser.
 */
package com.quaranix.onetwothree.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.entity.UserDataBean
import com.quaranix.onetwothree.store.PreferenceUtil
import com.quaranix.onetwothree.utils.ErWeiMaUtils
import com.quaranix.onetwothree.utils.ImageUtils
import com.quaranix.onetwothree.utils.PublicUtils
import com.quaranix.onetwothree.utils.ScreenSizeUtils
import com.quaranix.onetwothree.utils.ext.click

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The user is read only during construction, for the avatar URL and nickname, so later changes to
 * that object do not show in an open dialog.
 */
class ShareDialog(context: Context, user: UserDataBean.User) : Dialog(context, R.style.NormalDialogStyle) {

    private lateinit var head: CircleImageView
    private lateinit var tv_name: TextView
    private lateinit var ma_img: ImageView
    private lateinit var delete: ImageView
    private lateinit var ok_btn: TextView
    private lateinit var parent_layout: LinearLayout


    init {
        val view = layoutInflater.inflate(R.layout.layout_share_dialog, null)
        delete = view.findViewById<ImageView>(R.id.delete)
        ma_img = view.findViewById<ImageView>(R.id.ma_img)
        head = view.findViewById<CircleImageView>(R.id.head)
        tv_name = view.findViewById<TextView>(R.id.tv_name)
        ok_btn = view.findViewById<TextView>(R.id.ok_btn)
        parent_layout = view.findViewById<LinearLayout>(R.id.parent_layout)
        //生成二维码
        val logo = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        val shareUrl = SPUtils.getInstance().getString(SpConfig.SHAREURL)
        // The QR content is plain concatenation with no separator, so a share prefix P and uid 42
        // are encoded as P42.
        val erweima = shareUrl+ PreferenceUtil.loadUid()
        val bitmap = ErWeiMaUtils.createQRCodeBitmap(erweima,800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, logo, 0.2f)
        ma_img.setImageBitmap(bitmap)

        ImageUtils.loadClircleImage(context, user.u_headimg, head)
        tv_name.setText(user.u_nickname)

        delete.click {
            dismiss()
        }
        ok_btn.click {
            // Captures parent_layout from this dialog's window. If no bitmap comes back, or it
            // cannot be saved, nothing is shared and the dialog stays open.
            val shot = PublicUtils.getBitmap(parent_layout, window!!)
            if (shot != null) {
                // insertImage writes the capture into the shared image store and returns its
                // content URI as a string. The share intent needs that URI because EXTRA_STREAM
                // carries a reference to the image, not the bitmap.
                val conn = MediaStore.Images.Media.insertImage(context.contentResolver, shot, null, null) ?: return@click
                val imageUri = Uri.parse(conn)

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.type = "image/*"
                context.startActivity(Intent.createChooser(shareIntent, "分享到"))
                // The dialog closes only after the chooser has been launched, and as a cancel
                // rather than a plain dismiss.
                cancel()
            }
        }
        setContentView(view)
        setCanceledOnTouchOutside(false)
        // A minimum height equal to the screen height makes the content fill the full-height
        // window sized below.
        view.minimumHeight = ScreenSizeUtils.getInstance(view.context).screenHeight
        val window = this.window!!
        val windowParams: WindowManager.LayoutParams = window.attributes
        windowParams.width = ScreenSizeUtils.getInstance(view.context).screenWidth
        windowParams.height = ScreenSizeUtils.getInstance(view.context).screenHeight
        windowParams.gravity = Gravity.BOTTOM
        window.attributes = windowParams
    }


}
