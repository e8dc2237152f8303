/*
 * Holds the static header at the top of the tutor list. It binds no data, so its companion factory
 * only inflates the header layout, unattached to the parent.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R

class TutorListHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {

    companion object TutorListHeaderFactory {
        fun create(parent: ViewGroup): TutorListHeaderHolder {
            return TutorListHeaderHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_wyzant_tutor, parent, false))
        }
    }
}
