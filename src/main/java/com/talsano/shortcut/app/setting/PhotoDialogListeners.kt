package com.talsano.shortcut.app.setting

import android.content.DialogInterface
import android.view.View

/** Dismissing the storage-permission dialog lets the next denial show a fresh one. */
object PhotoDialogListeners {
    val dismissListener = DialogInterface.OnDismissListener {
        UploadDialogHolder.dialogFragment = null
    }
}

/** The upload dialog's close icon. */
object DialogCloseListener {
    val listener = View.OnClickListener {
        UploadDialogHolder.dialog?.dismiss()
    }
}

/** A dismissed upload dialog is forgotten, so the next tap on the row builds a new one. */
object UploadDialogDismissListener {
    val listener = DialogInterface.OnDismissListener {
        UploadDialogHolder.dialogFragment?.dismissAllowingStateLoss()
        UploadDialogHolder.clear()
    }
}
