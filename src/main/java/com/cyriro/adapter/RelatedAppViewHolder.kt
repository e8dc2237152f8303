/*
 * Fills one related-app row: create inflates the row layout, and bind loads the app's icon through
 * Glide and sets its name.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyriro.shared.BrandConfig
import com.cyriro.clepbiology.R

class RelatedAppViewHolder(
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    val icon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    /**
     * This line and create use the fully qualified R, which is the same class as the imported R.
     */
    val textName by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.clepbiology.R.id.textName) }

    fun bind(relatedApp: BrandConfig.RelatedApp) {
        // Glide.with(itemView) ties the image request to the view's lifecycle, and into(icon)
        // replaces any earlier request on the same ImageView when the row is reused.
        Glide
            .with(itemView)
            .load(relatedApp.icon)
            .into(icon)
        textName.text = relatedApp.name
    }

    companion object {
        fun create(parent: ViewGroup): RelatedAppViewHolder =
            RelatedAppViewHolder(
                LayoutInflater.from(parent.context).inflate(com.cyriro.clepbiology.R.layout.item_related_app, parent, false),
            )
    }
}
