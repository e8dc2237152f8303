/*
 * Shows each knowledge area as a checkable row, keeps a caller-supplied list of selected areas in
 * step with the checkboxes, and reports each change to the listener. Both lists arrive together
 * through updateAreas, and until then the adapter shows nothing.
 */
package com.cyriro.feature.practice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R

class KnowledgeAreaAdapter(private val listener: (String, Boolean) -> Unit) :
    RecyclerView.Adapter<KnowledgeAreaAdapter.ViewHolder>() {
    private var knowledgeAreas: MutableList<String>? = null
    private var selectedKnowledgeAreas: MutableList<String>? = null

    override fun getItemCount() = knowledgeAreas?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding only happens when getItemCount is above zero, which requires updateAreas to have
        // set both lists.
        val knowledgeArea = knowledgeAreas!![position]
        holder.itemView.setOnClickListener(ItemClickListener(holder))
        // A recycled holder still carries the listener for its previous area, so clearing it first
        // stops the checked-state restore below from reporting a change for that area.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedKnowledgeAreas!!.contains(knowledgeArea)
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            listener(knowledgeArea, isChecked)
            if (isChecked) {
                // The selected list is changed in place, so the list passed to updateAreas
                // reflects the user's choices.
                selectedKnowledgeAreas!!.add(knowledgeArea)
            } else {
                selectedKnowledgeAreas!!.remove(knowledgeArea)
            }
        }
        holder.titleView.text = knowledgeArea
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_exam_knowledge_area_selection, parent, false)
    )

    fun updateAreas(
        knowledgeAreas: MutableList<String>,
        selectedKnowledgeAreas: MutableList<String>
    ) {
        this.knowledgeAreas = knowledgeAreas
        this.selectedKnowledgeAreas = selectedKnowledgeAreas
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.textView)
        val checkBox: CheckBox = itemView.findViewById<CheckBox>(R.id.checkBox)
    }
}
