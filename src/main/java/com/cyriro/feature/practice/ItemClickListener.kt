/*
 * Lets a tap anywhere on a knowledge-area row toggle that row's checkbox.
 */
package com.cyriro.feature.practice

import android.view.View

internal class ItemClickListener(private val holder: KnowledgeAreaAdapter.ViewHolder) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        holder.checkBox.toggle()
    }
}
