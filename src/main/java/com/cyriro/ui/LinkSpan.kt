package com.cyriro.ui

import android.text.style.ClickableSpan
import android.view.View

/**
 * A tappable span of text that calls [onClick] when tapped
 */
class LinkSpan(private val onClick: () -> Unit) : ClickableSpan() {

    /**
     * The tapped view is not passed on, because the lambda takes no arguments.
     */
    override fun onClick(widget: View) {
        onClick.invoke()
    }
}
