package com.cyriro.ui

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Writes the items of <ul> and <ol> lists on their own lines, with a bullet or their number.
 */
class HtmlListTagHandler : Html.TagHandler {
    // One entry per open list: -1 for <ul>, else the last number used in the <ol>
    private val lists = mutableListOf<Int>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        // Tags match regardless of case, and tags other than ul, ol and li are left untouched.
        when (tag.toLowerCase()) {
            "ul" -> if (opening) lists.add(-1) else lists.removeLastOrNull()
            "ol" -> if (opening) lists.add(0) else lists.removeLastOrNull()
            "li" -> if (opening) {
                // Each item starts on a new line unless the text already ends with one.
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                // An li outside any list gets a bullet.
                val number = lists.lastOrNull() ?: -1
                if (number < 0) {
                    output.append("\u2022 ")
                } else {
                    // Each open list keeps its own counter, so an ol's third item writes "3. "
                    // even inside a nested list.
                    lists[lists.size - 1] = number + 1
                    output.append("${number + 1}. ")
                }
            } else if (output.isNotEmpty() && output.last() != '\n') {
                output.append('\n')
            }
        }
    }
}
