package com.talsano.shortcut.app.setting

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talsano.shortcut.common.dialog.AlertDialogFragment
import com.talsano.shortcut.common.widget.CustomDialog
import com.talsano.shortcut.databinding.DialogUploadContentBinding

/**
 * The one open upload-content dialog (MineFragment's "upload content" row): its binding, the
 * dialog, and the storage-permission dialog shown over it. The host activity's
 * onRequestPermissionsResult (1001) and onActivityResult (1002, the picked image) read it.
 */
object UploadDialogHolder {
    const val REQUEST_PERMISSION = 1001
    const val REQUEST_PICK_IMAGE = 1002

    var binding: DialogUploadContentBinding? = null
    var dialog: CustomDialog? = null
    var dialogFragment: AlertDialogFragment? = null

    /** An upload dialog is showing, so a permission or picker result belongs to it. */
    fun isPending(): Boolean = dialog?.isShowing == true

    /**
     * Tapping the preview: opens the gallery once the storage permission is held (not needed from
     * Android 13 on, where the picker grants access), else asks for it.
     */
    fun pickImage(activity: Activity) {
        val granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            openGallery(activity)
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION
            )
        }
    }

    fun openGallery(activity: Activity) {
        val intent = Intent(Intent.ACTION_PICK).setType("image/*")
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE)
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivityForResult(
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE
                )
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    /** The upload button is selected once author and title are filled and an image is set. */
    fun refreshUploadButton(binding: DialogUploadContentBinding) {
        binding.btnUpload.isSelected = !(TextUtils.isEmpty(binding.etAutor.text.toString())
                || TextUtils.isEmpty(binding.etTitle.text.toString())
                || binding.tvUploadFormat.visibility != View.GONE)
    }

    fun clear() {
        binding = null
        dialog = null
    }
}
