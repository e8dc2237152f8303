// Stand-in for Commit451's Aloy (JitPack only, not served): a RecyclerView adapter over a list of items, whose
// holders are made and bound by lambdas.
package com.commit451.aloy

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class AloyAdapter<T, VH : RecyclerView.ViewHolder>(
        private var createViewHolder: ((parent: ViewGroup, viewType: Int) -> VH)? = null,
        private val bindItem: (holder: VH, position: Int, item: T) -> Unit
) : RecyclerView.Adapter<VH>() {

    constructor(createViewHolder: (parent: ViewGroup, viewType: Int) -> VH, bind: (holder: VH, item: T) -> Unit)
            : this(createViewHolder, { holder, _, item -> bind(holder, item) })

    private val list = ArrayList<T>()

    val items: List<T>
        get() = list

    fun createViewHolder(create: (parent: ViewGroup, viewType: Int) -> VH) {
        createViewHolder = create
    }

    fun add(item: T) {
        list.add(item)
        notifyItemInserted(list.size - 1)
    }

    fun set(items: Collection<T>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun remove(item: T) {
        val index = list.indexOf(item)
        if (index != -1) {
            list.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val create = createViewHolder ?: throw IllegalStateException("No createViewHolder set")
        return create(parent, viewType)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        bindItem(holder, position, list[position])
    }
}
