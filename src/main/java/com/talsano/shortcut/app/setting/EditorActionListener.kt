/*
 * Handles the editor action of a text field in the upload dialog: a send action or an Enter key
 * hides the author field's cursor and the soft keyboard, and reports the action as handled.
 */
package com.talsano.shortcut.app.setting

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.databinding.DialogUploadContentBinding

class EditorActionListener(private val binding: DialogUploadContentBinding) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var accept = false

        // A hardware Enter reaches this twice, on key-down and on key-up; both return true, but
        // hiding runs only on key-up.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Hides on key-up, or at once when event is null, as with a soft keyboard send.
            if (event == null || event.action == KeyEvent.ACTION_UP) {
                try {
                    binding.etAutor.isCursorVisible = false
                    val imm = ShortCutApplication.holder.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(binding.etAutor.windowToken, 0)
                } catch (e: Exception) {
                }
            }
            accept = true
        }
        return accept
    }
}
