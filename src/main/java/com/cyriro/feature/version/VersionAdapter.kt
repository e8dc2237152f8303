/*
 * Backs a list of selectable versions. updateVersions rebuilds the list from a manifest collection
 * and the active version string, marks one row as selected and redraws every row. setVersions
 * swaps in a list as it is given. Clicking a row passes that row's Version to the listener.
 */
package com.cyriro.feature.version

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.sort.VersionComparator
import com.cyriro.update.AppVersion
import com.cyriro.update.UpdateManager
import com.cyriro.update.Version
import com.cyriro.adapter.VersionViewHolder

class VersionAdapter(private val listener: (Version) -> Unit): RecyclerView.Adapter<VersionViewHolder>() {

    private val versions = mutableListOf<Version>()

    /**
     * NO_POSITION is -1, the same value indexOfFirst returns when no entry matches, so a missing
     * match means no row is highlighted.
     */
    private var selectedPosition: Int = RecyclerView.NO_POSITION

    override fun getItemCount(): Int = versions.size

    override fun onBindViewHolder(holder: VersionViewHolder, position: Int) {
        val isSelected = position == selectedPosition
        holder.bind(versions[position], isSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VersionViewHolder {
        val holder = VersionViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // A holder with no known position would index versions with -1, so the click is
            // ignored.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val version = versions[holder.adapterPosition]
            listener(version)
        }
        return holder
    }

    fun updateVersions(activeVersion: String, versions: Collection<Version>?) {
        this.versions.clear()

        versions?.let {
            val mergedVersions = UpdateManager.mergeByMajor(it.toMutableList()).toMutableList()
            // Keep the active version listed even when the manifest no longer offers it
            if (UpdateManager.findSameVersion(activeVersion, it.toList()) == null) {
                val version = Version(name = "Out Dated Exam Version", version = activeVersion, description = "Please update to a new exam version.")
                mergedVersions.add(version)
            }
            mergedVersions.sortWith(VersionComparator())

        // Reversing puts whatever VersionComparator sorts last at the top of the list.
        mergedVersions.reverse()
        val activeAppVersion = AppVersion.parse(activeVersion)
        // The entry sharing the active version's major number is shown as selected
        selectedPosition = mergedVersions.indexOfFirst {
            AppVersion.parse(it.version!!).major == activeAppVersion.major
        }
            this.versions.addAll(mergedVersions)
        }

        notifyDataSetChanged()
    }


    /**
     * Replaces the rows without recomputing selectedPosition, so the earlier highlight index
     * carries over.
     */
    fun setVersions(versionList: List<Version>?) {
        versions.clear()
        versionList?.let { versions.addAll(it) }
        notifyDataSetChanged()
    }
}
