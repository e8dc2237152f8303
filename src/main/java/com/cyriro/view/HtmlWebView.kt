package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * Shows an HTML page (a question, passage or explanation holding a table) set through [text].
 */
class HtmlWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    var text: String = ""
        set(value) {
            field = value
            // The base URL is null, so the page loads as about:blank. Each set reloads the whole
            // page.
            loadDataWithBaseURL(null, value, "text/html", "utf-8", null)
        }
}
