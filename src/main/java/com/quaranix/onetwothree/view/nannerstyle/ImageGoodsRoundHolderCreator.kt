package com.quaranix.onetwothree.view.nannerstyle

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.quaranix.onetwothree.utils.ImageUtils
import com.to.aboomy.banner.HolderCreator

/** Makes each goods banner page: a centre-cropped ImageView loaded from the page's image URL. */
class ImageGoodsRoundHolderCreator : HolderCreator {

    override fun createView(context: Context, index: Int, o: Any?): View {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ImageUtils.loadImage(context, o.toString(), imageView)
        return imageView
    }
}
