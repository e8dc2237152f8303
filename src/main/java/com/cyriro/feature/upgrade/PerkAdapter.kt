/*
 * Builds perk rows through PerkViewHolder and binds each item with bind. For the Free path, it
 * shrinks the row icon. The disclaimer button shows the tapped perk's subtitle and description in
 * a dialog and reports an analytics event for the given mode.
 */
package com.cyriro.feature.upgrade

import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.aloy.AloyAdapter
import com.cyriro.analytics.AnalyticsTracker

class PerkAdapter(
        private val paymentPath: PaymentPath,
        mode: UpgradeMode
) : AloyAdapter<Perk, PerkViewHolder>(
        bindItem = { holder, _, item -> holder.bind(item) }
) {

    init {
        createViewHolder { parent, index ->
            val viewHolder = PerkViewHolder.Factory.create(parent)

            // Use a smaller 8dp icon for the dots in the free view
            if (paymentPath == PaymentPath.Free) {
                val layoutParams = viewHolder.icon.layoutParams
                // Converts 8dp to pixels; at density 2.0 this gives 16px, and height is set equal
                // to width.
                layoutParams.width = (8 * parent.context.resources.displayMetrics.density).toInt()
                layoutParams.height = layoutParams.width
                viewHolder.icon.layoutParams = layoutParams
            }

            viewHolder.buttonDisclaimer.setOnClickListener {
                // Looks up the position when the button is tapped, not when the holder is created,
                // because a recycled holder shows different items over time.
                val perk = items[com.commit451.adapterlayout.AdapterLayout.getAdapterPosition(viewHolder)]
                val builder = MaterialDialog.Builder(viewHolder.itemView.context)
                builder.title(perk.subtitle.toString())
                builder.content(perk.description.toString())
                builder.show()

                AnalyticsTracker.trackPassGuaranteeViewed(mode)
            }
            viewHolder
        }

    }
}
