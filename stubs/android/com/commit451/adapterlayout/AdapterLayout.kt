// Stand-in for Commit451's AdapterLayout (JitPack only, not served): the adapter position of a view holder.
package com.commit451.adapterlayout

import androidx.recyclerview.widget.RecyclerView

object AdapterLayout {

    @JvmStatic
    fun getAdapterPosition(viewHolder: RecyclerView.ViewHolder): Int = viewHolder.adapterPosition
}
