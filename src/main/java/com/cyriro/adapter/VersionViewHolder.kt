/*
 * Shows one row of a version list: the title, an optional description and a check icon. `create`
 * inflates the row layout, and `bind` fills it from a `Version` plus a `checked` flag supplied by
 * the caller.
 */
package com.cyriro.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.update.Version

class VersionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val textTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val iconChecked by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconChecked) }
    val textDescription by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDescription) }

    fun bind(version: Version, checked: Boolean) {
        var name = version.name
        // TextUtils.isEmpty is true for both null and "", so either case falls back to the version
        // field as the title.
        if (TextUtils.isEmpty(name)) {
            name = version.version
        }
        val descr = version.description

        // Visibility is set in both branches because a recycled holder may still carry the state
        // from an earlier bind.
        if (TextUtils.isEmpty(descr)) {
            textDescription.visibility = View.GONE
        } else {
            textDescription.visibility = View.VISIBLE
            textDescription.text = descr
        }
        textTitle.text = name
        // The icon is shown only when the caller passes checked as true; otherwise it takes no
        // space.
        iconChecked.visibility = if (checked) View.VISIBLE else View.GONE
    }

    companion object {
        fun create(parent: ViewGroup): VersionViewHolder {
            return VersionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_version, parent, false)
            )
        }
    }
}
