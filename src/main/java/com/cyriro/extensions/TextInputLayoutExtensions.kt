package com.cyriro.extensions

import com.google.android.material.textfield.TextInputLayout

/**
 * Fills the layout's text field with [text] (empty when null).
 */
fun TextInputLayout.setInputText(text: String?) {
    // Does nothing when the layout holds no EditText.
    editText?.setText(text)
}
