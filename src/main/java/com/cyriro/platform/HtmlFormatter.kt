/*
 * Prepares question HTML: it wraps the HTML in a document whose inline CSS sets text colour and
 * small font on body and tables. It also detects tables and converts HTML to styled text using a
 * shared list tag handler.
 */
package com.cyriro.platform

import androidx.core.text.HtmlCompat
import com.cyriro.ui.HtmlListTagHandler

object HtmlFormatter {
    /**
     * Created on first use and reused by every toStyledText call.
     */
    private val htmlListTagHandler by lazy { HtmlListTagHandler() }

    fun wrapWithStyles(html: String, textColor: String): String {
        val styles = "body{color: $textColor; font-size: small;}" +
                "table{color: $textColor; font-size: small;}"

        return "<html><head><style type=\"text/css\">$styles</style></head>" +
            "<body>$html</body></html>"
    }

    fun containsTable(html: String): Boolean {
        return html.contains("<table")
    }

    fun toStyledText(html: String): CharSequence {
        // Surrounding whitespace is trimmed from the converted text.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, null, htmlListTagHandler).trim()
    }
}
