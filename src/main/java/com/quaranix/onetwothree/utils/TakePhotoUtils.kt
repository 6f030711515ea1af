/*
 * Opens PictureSelector's image gallery, with ImageUtils drawing the thumbnails and compression
 * turned on.
 */
package com.quaranix.onetwothree.utils

import android.app.Activity

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

object TakePhotoUtils {
    /**
     * Opens the photo picker (images, compressed); the picked media come back to activity's
     * onActivityResult under requestCode.
     */
    @JvmStatic
    fun takePhotoDialog(activity: Activity, selectList: List<LocalMedia>, maxSelectNum: Int, minSelectNum: Int, requestCode: Int) {
        // Any maxSelectNum above 1 picks multiple mode, and 1 or less picks single mode;
        // selectList is passed as the current selection, and the result is delivered under
        // requestCode.
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageUtils)
            .selectionMode(if (maxSelectNum > 1) PictureConfig.MULTIPLE else PictureConfig.SINGLE)
            .maxSelectNum(maxSelectNum)
            .minSelectNum(minSelectNum)
            .selectionData(selectList)
            .isCompress(true)
            .forResult(requestCode)
    }
}
