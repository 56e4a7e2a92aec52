/*
 * Receives the bitmap that uCrop has loaded and shows the picked image in the upload dialog whose
 * binding UploadDialogHolder shares. It clears the placeholder background, hides the format hint
 * and loads the file path with Glide.
 */
package com.talsano.shortcut.app.setting

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.talsano.shortcut.common.utils.FileUtils
import com.yalantis.ucrop.callback.BitmapLoadCallback
import com.yalantis.ucrop.model.ExifInfo

class ImagePreviewCallback(private val activity: FragmentActivity) : BitmapLoadCallback {
    override fun onBitmapLoaded(bitmap: Bitmap, exifInfo: ExifInfo, imageInputUri: Uri, uri: Uri?) {
        val path = FileUtils.getPathFromUri(activity, imageInputUri)
        // Nothing changes when the URI yields no path or the dialog binding has been cleared.
        if (!TextUtils.isEmpty(path) && UploadDialogHolder.binding != null) {
            UploadDialogHolder.binding?.ivPreview?.background = null
            UploadDialogHolder.binding?.tvUploadFormat?.visibility = View.GONE
            Glide.with(activity).load(path).into(UploadDialogHolder.binding!!.ivPreview)
            UploadDialogHolder.binding?.btnUpload?.apply {
                // The format hint was just hidden, so the author and title fields decide: the
                // upload button is selected only when both have text.
                isSelected = !(TextUtils.isEmpty(UploadDialogHolder.binding?.etAutor?.text.toString())
                        || TextUtils.isEmpty(UploadDialogHolder.binding?.etTitle?.text.toString())
                        || UploadDialogHolder.binding?.tvUploadFormat?.visibility != View.GONE)
            }
        }
    }

    override fun onFailure(bitmapWorkerException: Exception) {

    }

}
