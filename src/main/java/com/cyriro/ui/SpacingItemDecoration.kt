package com.cyriro.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R

/**
 * Puts the same space around every item of a list, and between items, so cards don't touch.
 */
class SpacingItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val spacing = context.resources.getDimensionPixelSize(R.dimen.list_item_spacing)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = spacing
        outRect.right = spacing
        // Only the first item gets top space. Every item's bottom space forms the gap between
        // items, so the gaps equal the edges. A view with no adapter position (-1) gets none.
        outRect.top = if (position == 0) spacing else 0
        outRect.bottom = spacing
    }
}
