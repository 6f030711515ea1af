/*
 * Loads pictures into an ImageView through Glide, either cropped to a circle or drawn as they are,
 * and serves the photo picker as its ImageEngine. Each picker hook passes its url and view to the
 * plain loadImage, so thumbnails, folder covers and previews all load the same way, with no crop.
 */
package com.quaranix.onetwothree.utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import com.quaranix.onetwothree.R

/**
 * Image loading through Glide; also the photo picker's image engine.
 */
object ImageUtils : ImageEngine {

    @JvmStatic
    fun loadClircleImage(context: Context, url: String?, view: ImageView) {
        Glide.with(context).load(url).circleCrop().into(view)
    }

    @JvmStatic
    fun loadClircleImage(context: Context, res: Int, view: ImageView) {
        Glide.with(context).load(res).circleCrop().into(view)
    }

    /**
     * A round image that falls back to the app icon when the URL is empty or fails.
     */
    @JvmStatic
    fun loadClircleImageError(context: Context, url: String?, view: ImageView) {
        // error applies when the load fails and fallback when url is null; both show the launcher
        // icon, cropped round like the picture.
        Glide.with(context).load(url).circleCrop().error(R.mipmap.ic_launcher).fallback(R.mipmap.ic_launcher).into(view)
    }

    override fun loadImage(context: Context, url: String, view: ImageView) {
        Glide.with(context).load(url).into(view)
    }

    /**
     * The long-image view and the completion callback go unused: the picture is loaded into view
     * only, and callback is not invoked here.
     */
    override fun loadImage(context: Context, url: String, view: ImageView, longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) {
        loadImage(context, url, view)
    }

    override fun loadFolderImage(context: Context, url: String, view: ImageView) {
        loadImage(context, url, view)
    }

    override fun loadGridImage(context: Context, url: String, view: ImageView) {
        loadImage(context, url, view)
    }
}
