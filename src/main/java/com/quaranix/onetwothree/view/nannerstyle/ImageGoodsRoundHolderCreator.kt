package com.quaranix.onetwothree.view.nannerstyle

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.quaranix.onetwothree.utils.ImageUtils
import com.to.aboomy.banner.HolderCreator

/** Makes each goods banner page: a centre-cropped image loaded from the page's URL. */
class ImageGoodsRoundHolderCreator : HolderCreator {
    override fun createView(context: Context, index: Int, o: Any?): View {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        ImageUtils.loadImage(context, o.toString(), imageView)
        return imageView
    }
}
