package com.talsano.shortcut.app.setting

import android.text.Editable
import android.text.TextWatcher
import com.talsano.shortcut.databinding.DialogUploadContentBinding

/** Author field of the upload dialog: each edit re-checks the upload button. */
class AuthorTextWatcher(private val binding: DialogUploadContentBinding) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        UploadDialogHolder.refreshUploadButton(binding)
    }
}

/** Title field of the upload dialog: each edit re-checks the upload button. */
class TitleTextWatcher(private val binding: DialogUploadContentBinding) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        UploadDialogHolder.refreshUploadButton(binding)
    }
}
