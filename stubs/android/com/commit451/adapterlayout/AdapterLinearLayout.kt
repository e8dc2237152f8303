// Stand-in for Commit451's AdapterLayout (JitPack only, not served): a LinearLayout that shows every item of a
// RecyclerView.Adapter as a child view, made anew when the adapter's data changes.
package com.commit451.adapterlayout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class AdapterLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = populate()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = populate()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = populate()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = populate()
    }

    var adapter: RecyclerView.Adapter<*>? = null
        set(value) {
            field?.unregisterAdapterDataObserver(observer)
            field = value
            value?.registerAdapterDataObserver(observer)
            populate()
        }

    @Suppress("UNCHECKED_CAST")
    private fun populate() {
        removeAllViews()
        val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return
        for (position in 0 until adapter.itemCount) {
            val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
            AdapterLayout.positions[holder.itemView] = position
            adapter.bindViewHolder(holder, position)
            addView(holder.itemView)
        }
    }
}
