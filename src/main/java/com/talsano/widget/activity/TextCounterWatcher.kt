/*
 * Keeps a counter view showing the edit text's current length out of 100 after each text change.
 */
package com.talsano.widget.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

internal class TextCounterWatcher(
    private val editText: EditText?,
    private val counterView: TextView?
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val e = editText
        val c = counterView
        if (e != null && c != null) {
            // The length comes from the EditText, not from s; with 7 characters the counter reads
            // （7/100）.
            c.text = "（" + e.length() + "/100）"
        }
    }
    /**
     * Only onTextChanged does any work; the other two callbacks are no-ops.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
}
