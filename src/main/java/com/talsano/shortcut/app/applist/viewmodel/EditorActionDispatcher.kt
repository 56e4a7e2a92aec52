/*
 * Routes an editor action to one of two handlers picked by kind, and target must hold the object
 * that handler expects. Kind 0 passes the EditText and the event through to
 * AppListViewModel.handleEditorAction, which decides the return value. Any other kind treats
 * target as the upload dialog binding, where a send action or an Enter key hides the title cursor
 * and the soft keyboard.
 */
package com.talsano.shortcut.app.applist.viewmodel

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.databinding.DialogUploadContentBinding

class EditorActionDispatcher(
    val target: Any,
    val kind: Int,
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (kind) {
            0 -> AppListViewModel.handleEditorAction(target as EditText, v, actionId, event)
            else -> {
                val b = target as DialogUploadContentBinding
                var result = false
                // A mismatched target type makes the cast above throw ClassCastException. The
                // Enter key-down is also consumed but does nothing, so the keyboard is hidden only
                // once per press, on key-up or on the event-less IME action.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // IME actions arrive without a key event
                    if (event == null || event.action == KeyEvent.ACTION_UP) {
                        // Any exception from the service lookup or from hiding is swallowed, so
                        // the action still counts as handled.
                        try {
                            b.etTitle.isCursorVisible = false
                            (ShortCutApplication.holder.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                                b.etTitle.windowToken,
                                0
                            )
                        } catch (e: Exception) {
                        }
                    }
                    // Returning true stops the TextView's default handling for both the IME action
                    // and each Enter key event. Other actions return false.
                    result = true
                }
                result
            }
        }
    }
}
