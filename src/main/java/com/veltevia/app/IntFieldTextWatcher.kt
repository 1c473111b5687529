/*
 * Forwards every finished edit of a text field to MainActivity.persistIntField, along with the
 * field, the callback for a valid integer and the fallback default; the before and during hooks do
 * nothing.
 */
package com.veltevia.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class IntFieldTextWatcher(
    private val editText: EditText,
    private val onValid: (Int) -> Unit,
    private val defaultValue: Int,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        MainActivity.persistIntField(editText, onValid, defaultValue)
    }
}
