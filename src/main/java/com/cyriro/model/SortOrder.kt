package com.cyriro.model

/**
 * A way to sort a list: the [id] the repository sorts by and the [label] shown in the sort dialog.
 */
class SortOrder(val id: Int, val label: String) {

    /**
     * Returns the label, so views that show items through toString display it.
     */
    override fun toString(): String = label
}
