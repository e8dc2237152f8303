package com.cyriro.extensions

import java.text.NumberFormat

/**
 * Builds a new formatter on every call, so it uses the default locale at that moment.
 */
object NumberFormatter {

    // Whole number with the locale's grouping, e.g. 1,234
    fun format(number: Int): String = NumberFormat.getIntegerInstance().format(number)
}
