// Stand-in for Commit451's Teleprinter (JitPack only, not served): hides the soft keyboard of an activity.
package com.commit451.teleprinter

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

class Teleprinter(private val activity: Activity) {

    private val inputMethodManager: InputMethodManager
        get() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Hides the keyboard from whatever view holds the focus (or the window itself). Returns true if it was hidden.
     */
    fun hideKeyboard(): Boolean {
        val view = activity.currentFocus ?: activity.window.decorView
        return inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
