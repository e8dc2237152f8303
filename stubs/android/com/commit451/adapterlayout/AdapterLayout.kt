// Stand-in for Commit451's AdapterLayout (JitPack only, not served): the adapter position of a view holder, in a
// RecyclerView or in an AdapterLinearLayout.
package com.commit451.adapterlayout

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap

object AdapterLayout {

    internal val positions = WeakHashMap<View, Int>()

    @JvmStatic
    fun getAdapterPosition(viewHolder: RecyclerView.ViewHolder): Int =
        positions[viewHolder.itemView] ?: viewHolder.adapterPosition
}
