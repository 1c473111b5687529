/*
 * Forwards every finished edit of a text field to MainActivity.persistDoubleField, along with the
 * field, the callback for a valid number and the fallback default; the before and during hooks do
 * nothing.
 */
package com.veltevia.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class DoubleFieldTextWatcher(
    private val editText: EditText,
    private val onValid: (Double) -> Unit,
    private val defaultValue: Double,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        MainActivity.persistDoubleField(editText, onValid, defaultValue)
    }
}
